/* Stand-in for the platform's deployed component metadata object. */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;
import java.util.List;

public class DeployedComponent {

  private final SoftwareComponent _descriptiveComponent;
  private final List _sourceConnections;

  public DeployedComponent(SoftwareComponent descriptiveComponent, List sourceConnections) {
    _descriptiveComponent = descriptiveComponent;
    _sourceConnections = sourceConnections;
  }

  public SoftwareComponent getDescriptiveComponent() throws RemoteException, MdException {
    return _descriptiveComponent;
  }

  /** The connections by which the component is reached, TCPIPConnection objects. */
  public List getSourceConnections() throws RemoteException, MdException {
    return _sourceConnections;
  }
}
