/* Stand-in for the platform's session context: a user's session, which can be locked. */
package com.ralnoro.services.session;

import com.ralnoro.services.user.UserContextInterface;

import java.rmi.RemoteException;

public interface SessionContextInterface {

  UserContextInterface getUserContext() throws RemoteException;

  /** Locks the session under the id; the returned lock is handed back to unlock. */
  Object lock(String lockId) throws RemoteException;

  void unlock(Object lock) throws RemoteException, LockingException;

  /** Ends the session; refused while a lock is held. */
  void destroy() throws RemoteException, LockingException;
}
