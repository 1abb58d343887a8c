/* Stand-in for the platform's user identity: the user as one domain knows them. */
package com.ralnoro.services.user;

import java.rmi.RemoteException;

public interface UserIdentityInterface {

  Object getPrincipal() throws RemoteException;
}
