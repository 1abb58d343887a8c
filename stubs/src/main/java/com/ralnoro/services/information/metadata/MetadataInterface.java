/* Stand-in for the platform's search result: one metadata object. */
package com.ralnoro.services.information.metadata;

import java.rmi.RemoteException;

public interface MetadataInterface {

  Object getRepositoryEntity() throws RemoteException;
}
