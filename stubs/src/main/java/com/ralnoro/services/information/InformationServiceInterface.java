/* Stand-in for the platform's information service: searches metadata. */
package com.ralnoro.services.information;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.user.UserContextInterface;

import java.rmi.RemoteException;
import java.util.List;

public interface InformationServiceInterface {

  /**
   * Returns the MetadataInterface objects, found through the given protocols, that pass the
   * filter.
   */
  List searchProtocols(UserContextInterface userContext, List protocols, FilterInterface filter)
      throws RemoteException, ServiceException;
}
