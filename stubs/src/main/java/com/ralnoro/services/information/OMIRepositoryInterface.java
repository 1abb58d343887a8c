/* Stand-in for the platform's metadata repository as a user reaches it. */
package com.ralnoro.services.information;

import java.rmi.RemoteException;

public interface OMIRepositoryInterface {

  /** The authentication domain of the repository. */
  String getDomain() throws RemoteException;
}
