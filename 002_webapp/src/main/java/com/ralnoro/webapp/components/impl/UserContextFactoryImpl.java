package com.ralnoro.webapp.components.impl;

import com.ralnoro.services.InitializationException;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.webapp.components.UserContextFactory;
import com.ralnoro.webapp.components.services.ServicesManager;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

/**
 *  Simple implementation of a UserContextFactory. 
 *  Sample content from "named-users.xml":
 *  
 *  <?xml version="1.0" encoding="ASCII"? >
 *  <users>
 *      <user name="webuser1">
 *          <userid></userid>
 *          <password></password>
 *          <domain></domain>
 *      </user>
 *      <user name="webuser2">
 *          <userid></userid>
 *          <password></password>
 *          <domain></domain>
 *      </user>
 *  </users>
 */
public class UserContextFactoryImpl implements com.ralnoro.webapp.components.UserContextFactory
{
    // name of document node containing a userid
    private static final String USERID_NODE = "userid";
    // name of document node containing a user's password
    private static final String PASSWORD_NODE = "password";
    // name of document node containing a user's domain
    private static final String DOMAIN_NODE = "domain";
    // ServicesManager instance
    private com.ralnoro.webapp.components.services.ServicesManager _servicesManager;
    // reference to the library Logger
    private org.apache.logging.log4j.Logger _logger;
    // name of the config file - override default with ctor(ServicesManager, String)
    private String _configFile = "named-users.xml";
    // a Map of UserEntry items parsed from the config file
    private Map _userEntries = new HashMap();
	
    /**
     *  public ctor
     *  @param servicesManager reference to the {@link ServicesManager} for creating SAS lib services
     *  @param logger reference for all library logging
     */
    public UserContextFactoryImpl(com.ralnoro.webapp.components.services.ServicesManager servicesManager,
				  org.apache.logging.log4j.Logger logger)
	throws java.io.FileNotFoundException, 
               org.xml.sax.SAXException, 
               java.io.IOException,
               javax.xml.parsers.ParserConfigurationException
    {
    	// This constructor keeps the default "named-users.xml". The configFile constructor leaves
    	// _logger null, so create() then rethrows failures without logging them.
    	_servicesManager = servicesManager; 
    	_logger = logger;
        init();
    }
	
    /**
     *  public ctor
     *  @param servicesManager reference to the {@link ServicesManager} for creating SAS lib services
     *  @param configFile name of the configuration xml file
     */
    public UserContextFactoryImpl(com.ralnoro.webapp.components.services.ServicesManager servicesManager, String configFile)
        throws java.io.FileNotFoundException, 
               org.xml.sax.SAXException, 
               java.io.IOException,
               javax.xml.parsers.ParserConfigurationException
    {
    	_servicesManager = servicesManager;
        _configFile = configFile;
        init();
    }
    
    /**
     *  @return a java.util.List enumerating the available named users
     */
    public java.util.List getNames()
    {
        // A copy, so callers cannot change the registered names through it; order follows HashMap
        // iteration and is unspecified.
        java.util.List retval = new java.util.ArrayList();
        retval.addAll(_userEntries.keySet());
        return retval;
    }
    
    /** 
     *  Creates a new UserContextInterface from the configured credentials. The name
     *  parameter is the key used in parameters file.
     *  @param name key for looking up user info (from config file)
     *  @return a new UserContextInterface instance
     *  @throws InitializationException
     *  @throws RemoteException
     *  @throws ServiceException
     */
    public UserContextInterface create(String name)
	throws com.ralnoro.services.InitializationException,
	       java.rmi.RemoteException,
               com.ralnoro.services.ServiceException
    {
        UserContextInterface retval = null;
        UserEntry entry = (UserEntry)_userEntries.get(name);
        // An unknown name returns null without contacting the user service.
        if(entry != null){
            com.ralnoro.services.user.UserServiceInterface userService = _servicesManager.getUserService();
            try{
                retval = userService.newUser(entry.userId, entry.password, entry.domain);
            }
            catch(com.ralnoro.services.user.UserInitializationException e){
                // The root cause is logged, but the original exception is rethrown. The factory's
                // class name is a message parameter and appears only where the root message holds
                // a "{}" placeholder.
                Throwable t = e.getRootException();
                if(_logger != null){
                    _logger.error(t.getMessage(), UserContextFactory.class.getName(), t);
                }
                throw e;
            }
        }
        return retval;
    }

    /**
     *  Initialize the factory by parsing the configuration file
     *  @throws java.io.FileNotFoundException - should the file be missing
     *  @throws org.xml.sax.SAXException - if unable to parse the file
     *  @throws IOException - if unable to parse the file
     *  @throws ParserConfigurationException - if unable to parse the file
     */
    private void init() 
    	throws java.io.FileNotFoundException, 
               org.xml.sax.SAXException, 
               java.io.IOException, 
               javax.xml.parsers.ParserConfigurationException
    {
    	// The context class loader lets the file be found on the web application's classpath
    	// rather than only on this library's.
    	ClassLoader cl = Thread.currentThread().getContextClassLoader();
    	java.io.InputStream configFileStream = cl.getResourceAsStream(_configFile);
    	if(configFileStream == null){
            throw new java.io.FileNotFoundException(_configFile);
    	}
        org.w3c.dom.Document doc = null;
        try
        {
            javax.xml.parsers.DocumentBuilderFactory builderFactory = 
                javax.xml.parsers.DocumentBuilderFactory.newInstance();
            builderFactory.setValidating(false);
            // do not resolve external entities or DTDs
            builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            javax.xml.parsers.DocumentBuilder builder = builderFactory.newDocumentBuilder();
            
            doc = builder.parse(configFileStream); //parse the classpath doc
        }
        finally
        {
            configFileStream.close();
        }

        // Matches user elements at any depth, in document order.
        org.w3c.dom.NodeList users = doc.getElementsByTagName("user");
	int length = users.getLength();
	for(int x = 0; x < length; x++){
            if (users.item(x).getNodeType() == org.w3c.dom.Node.ELEMENT_NODE)
            {
		org.w3c.dom.Element user = (org.w3c.dom.Element)users.item(x);
		// getAttribute returns an empty string when the attribute is absent, so the blank check
		// also skips unnamed users.
		String key = user.getAttribute("name");
		if ((key != null) && (key.trim().length() != 0))
		{
                    String userId = null;
                    String password = null;
                    String domain = null;
                    org.w3c.dom.NodeList children = user.getChildNodes();

                    if (children != null && children.getLength() != 0)
                    {
                        int size = children.getLength();
                        for (int y = 0; y < size; y++) 
                        {
                            // Text, whitespace and comment nodes between the elements are skipped.
                            if (children.item(y).getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) 
                            {
                                org.w3c.dom.Element child = (org.w3c.dom.Element)children.item(y);

                                if (child.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE)
                                {
    					String tagName = child.getTagName();
    					if (USERID_NODE.equals(tagName))
                                        {
    						// getTextContent joins the text of all descendants, so nested markup
    						// is flattened into one string.
    						userId = child.getTextContent();
                                        }
    					else if (PASSWORD_NODE.equals(tagName))
                                        {
                                            password = child.getTextContent();
                                        }
    					else if (DOMAIN_NODE.equals(tagName))
                                        {
    						domain = child.getTextContent();
                                        }
                                    // A repeated tag seen before all three are set replaces the
                                    // earlier value; once all three are set, later children are
                                    // ignored.
                                    if (userId != null && password != null && domain != null) 
                                    {
                                        break;
                                    }
                              	}
                            }
                        }
                        
			// Trim userid and password/domain; a missing element counts as blank
			userId = userId == null ? "" : userId.trim();
			password = password == null ? "" : password.trim();
			domain = domain == null ? "" : domain.trim();
			// Entries with any value missing or blank after trimming are dropped without notice,
			// which is what the empty elements in the sample above would produce.
			if ((userId.length() != 0)
				&& (password.length() != 0)
				&& (domain.length() != 0))
			{
                            // Save credentials to HashMap using key value as key
                            UserEntry entry = new UserEntry(key, userId, password, domain);
                            // A later user with the same name replaces an earlier one.
                            _userEntries.put(entry.key, entry);
                        }
        	    }
	        }
	    }
	}
    }
	
    /** 
     *  Internal class used to store name.userid.password.domain data
     */
    private class UserEntry
    {
	String key;
	String userId;
	String password;
	String domain;
		
	UserEntry(String key, String userId, String password, String domain)
	{
            this.key = key;
            this.userId = userId;
            this.password = password;
            this.domain = domain;
	}
    }
}
