package com.ralnoro.webapp.themes.util;

/**
 * One entry of the themes registry: the component that serves a copy of
 * the theme definitions and its connection, as MetadataUtil reads them.
 */
public class ThemesRegistryInfo
{
    private String _componentName;
    private String _communicationProtocol;
    private String _hostName;
    private String _port;
    private String _service;

    public void setComponentName(String componentName)
    {
        _componentName = componentName;
    }

    public void setCommunicationProtocol(String communicationProtocol)
    {
        _communicationProtocol = communicationProtocol;
    }

    public void setHostName(String hostName)
    {
        _hostName = hostName;
    }

    public void setPort(String port)
    {
        _port = port;
    }

    public void setService(String service)
    {
        _service = service;
    }

    /**
     * Returns protocol://host:port followed by the service, the path of the
     * web application that serves the themes; null while the entry has no
     * connection.
     */
    public String getURI()
    {
        if (_communicationProtocol == null)
            return null;
        return _communicationProtocol + "://" + _hostName + ":" + _port
            + (_service == null ? "" : _service);
    }

    /**
     * Returns the prefix by which the theme resources are addressed. The
     * registry holds one connection per entry, so it is the same URI.
     */
    public String getExternalURI()
    {
        return getURI();
    }

    /**
     * Returns the subnet to reach the entry through; the registry records
     * none, so the default route is taken.
     */
    public String getSubnetToUse()
    {
        return null;
    }
}
