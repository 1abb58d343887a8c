/* Stand-in for the platform's user context: one signed-in user. */
package com.ralnoro.services.user;

import com.ralnoro.preferences.ProfilesInterface;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;
import java.util.List;

public interface UserContextInterface {

  String getName() throws RemoteException;

  SessionContextInterface getSessionContext() throws RemoteException;

  /** The repositories the user can reach, OMIRepositoryInterface among them. */
  List getRepositories() throws RemoteException;

  /** The user's identity in that domain, or null. */
  UserIdentityInterface getIdentityByDomain(String domain) throws RemoteException;

  ProfilesInterface getProfile() throws ServiceException, RemoteException;

  void destroy() throws RemoteException;
}
