/* Stand-in for the platform's TCP/IP connection metadata object. */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public class TCPIPConnection {

  private final String _communicationProtocol;
  private final String _hostName;
  private final String _port;
  private final String _service;

  public TCPIPConnection(String communicationProtocol, String hostName, String port, String service) {
    _communicationProtocol = communicationProtocol;
    _hostName = hostName;
    _port = port;
    _service = service;
  }

  public String getCommunicationProtocol() throws RemoteException, MdException {
    return _communicationProtocol;
  }

  public String getHostName() throws RemoteException, MdException {
    return _hostName;
  }

  public String getPort() throws RemoteException, MdException {
    return _port;
  }

  /** The path of the web application that the connection reaches. */
  public String getService() throws RemoteException, MdException {
    return _service;
  }
}
