/* Stand-in for the platform's session context: it counts the locks held on the session. */
package com.ralnoro.services.session;

import com.ralnoro.services.user.UserContextInterface;

import java.util.HashSet;
import java.util.Set;

public class SessionContext implements SessionContextInterface {

  private final UserContextInterface _userContext;
  private final Set _locks = new HashSet();

  public SessionContext(UserContextInterface userContext) {
    _userContext = userContext;
  }

  public UserContextInterface getUserContext() {
    return _userContext;
  }

  public synchronized Object lock(String lockId) {
    Object lock = new String[] { lockId };
    _locks.add(lock);
    return lock;
  }

  public synchronized void unlock(Object lock) throws LockingException {
    if (!_locks.remove(lock)) throw new LockingException("Not a lock of this session");
  }

  public synchronized void destroy() throws LockingException {
    if (!_locks.isEmpty()) throw new LockingException("The session is locked");
  }
}
