/* Stand-in for the platform's exception for a session lock that cannot be taken or released. */
package com.ralnoro.services.session;

import com.ralnoro.services.ServiceException;

public class LockingException extends ServiceException {

  public LockingException(String message) {
    super(message);
  }
}
