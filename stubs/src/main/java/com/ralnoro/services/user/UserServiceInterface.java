/* Stand-in for the platform's user service: signs users in and gives their user contexts. */
package com.ralnoro.services.user;

import java.rmi.RemoteException;

public interface UserServiceInterface {

  /** Signs in a user whom the platform trusts by id alone, such as its privileged user. */
  UserContextInterface getUser(String userId) throws UserInitializationException, RemoteException;

  UserContextInterface newUser(String userId, String password, String domain)
      throws UserInitializationException, RemoteException;
}
