package com.ralnoro.webapp.themes.util;

import com.ralnoro.metadata.remote.DeployedComponent;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.SoftwareComponent;
import com.ralnoro.metadata.remote.TCPIPConnection;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.Filter;
import com.ralnoro.services.information.FilterInterface;
import com.ralnoro.services.information.InformationServiceInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.services.webapp.ServicesFacade;
import com.ralnoro.webapp.i18n.RB;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This is a utility class that provides static helper methods to assist in
 * performing some of the tasks relative to the metadata.
 */
public final class MetadataUtil
{
    /**
     * The RB_KEY is the prefix used to identify the resources for the 
     * MetadataUtil class.
     */
    public static final String RB_KEY = "MetadataUtil.";
    
    
    // Hide the default constructor.
    private MetadataUtil()
    {}
    
    
    /**
     * The find() method fetches all of the metadata objects that meet the
     * criteria passed in the form of the filter object.
     * 
     * @param userContext The UserContext object owning the session that is 
     *                    used to execute the metadata query.
     * @param filter The filter object defining the criteria for which objects 
     *               will be returned.
     * 
     * @return A list of objects that match the criteria provided in the 
     *         filter. The list will contain MetadataInterface objects.
     */
     public static final List find(UserContextInterface userContext, 
                                   FilterInterface filter) 
                                       throws RemoteException, ServiceException
    {
        // Fetch the information service.
        InformationServiceInterface metaSvc = 
                                     ServicesFacade.getInformationService();
        // The search is limited to the "omi" protocol, so the returned list holds only objects
        // found through that protocol.
        List protocols = new ArrayList();
        protocols.add("omi");
        List metadata = metaSvc.searchProtocols(userContext, protocols, 
                                                filter);
        
        // Return the results.
        return metadata;
    }
    
    
    /**
     * The findThemeMetadata() method returns a List containing the objects
     * describing the theme metadata entries.
     * 
     * @param userContext The UserContext object that owns the session used to 
     *                    execute the metadata query.
     * 
     * @return The List containing the MetadataInterface objects describing 
     *         each theme. If the list returned by this method is empty, 
     *         there are no themes.
     */
    public static List findThemeMetadata(UserContextInterface userContext) 
                                             throws RemoteException, 
                                                    ServiceException
    {
        // Create the filter parameters. Note that the name must match 
        // exactly.
        Filter filter = new Filter("Name", 
                                   0, 
                                   "SAS Presentation Theme");
        // Restricting the type keeps the results to DeployedComponent entries, which
        // getThemesRegistry() casts each repository entity to.
        filter.setType("DeployedComponent");
        
        // Find the metadata for the theme object.
        return find(userContext, filter);
    }
    
    
    /**
     * This method returns the theme object metadata in the form of a map 
     * containing a set of ThemesRegistryInfo. Each entry in the map identifies
     * one metadata object representing a copy of the theme definitions. If
     * there are no entries in the theme registry, the returned map will be
     * valid but contain no entries.
     * 
     * @param metadata The List of MetadataInterface objects fetched from the 
     *                 metadata.
     * 
     * @return A valid Map containing the registry information for each
     *         registry entry. The map is keyed on the registry name.
     *         
     * @throws RemoteException when a metadata entry is not of the expected
     *                         type or the metadata cannot be read.
     * @throws ServiceException when the metadata cannot be retrieved.
     */
    public static Map getThemesRegistry(List metadata) 
                                         throws RemoteException,
                                                ServiceException 
    {
        // Create the map to be returned.
        Map registry = new HashMap();
        
        // Process each entry in the list.
        Iterator iter = metadata.iterator();
        // An empty list gives an empty map. A null list throws NullPointerException before any
        // entry is read.
        while (iter.hasNext())
        {
            // The try sits inside the loop, but any failure is rethrown, so one bad entry ends the
            // whole call and the partly built map is never returned.
            try
            {
                // Fetch the MetadataInterface object.
                MetadataInterface mi = (MetadataInterface)iter.next();
                
                // Fetch the DeployedComponent.
                DeployedComponent dc = 
                                (DeployedComponent)mi.getRepositoryEntity();
                
                // Fetch the SoftwareComponent.
                SoftwareComponent sc = dc.getDescriptiveComponent();
                
                // Create the info object. The name is used as the map key.
                ThemesRegistryInfo info = new ThemesRegistryInfo();
                // The software component name is the map key. If two entries share a name, the
                // later one replaces the earlier one in the map.
                String name = sc.getName();
                info.setComponentName(name);
                
                // Add the info entry to the map.
                registry.put(name, info);
                
                // Get the source connection information.
                Iterator iterTcp = dc.getSourceConnections().iterator();
                // This loop runs at most once because of the break. An entry with no source
                // connections stays in the map with no protocol, port, service or host set.
                while (iterTcp.hasNext())
                {
                    // Get the connection. Only the first one is used.
                    TCPIPConnection tcpip = (TCPIPConnection)iterTcp.next();
                    
                    // Store the relevant information.
                    info.setCommunicationProtocol (
                                     tcpip.getCommunicationProtocol());
                    info.setPort(tcpip.getPort());
                    info.setService(tcpip.getService());
                    info.setHostName(tcpip.getHostName());
                    break;
                }
            }
            catch (ClassCastException cce)
            {
                // Any failed cast in the loop ends up here, including a source connection that is
                // not a TCPIPConnection. The cast failure is kept as the cause.
                throw 
                    new RemoteException(
                        RB.getStringResource("MetadataUtil.getThemesRegistry1.txt", Locale.getDefault()),
                        cce);
            }
            catch (MdException mdEx)
            {
                // MdException is rethrown as RemoteException with the same message, so callers
                // only need to handle the declared exceptions.
                throw new RemoteException(mdEx.getMessage(), mdEx);
            }
        }   // while
        
        return registry;
    }
}
