/* Stand-in for the platform's software component metadata object. */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public class SoftwareComponent {

  private final String _name;

  public SoftwareComponent(String name) {
    _name = name;
  }

  public String getName() throws RemoteException, MdException {
    return _name;
  }
}
