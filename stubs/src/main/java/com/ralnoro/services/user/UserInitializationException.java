/* Stand-in for the platform's exception for a refused sign-in; the root exception says why. */
package com.ralnoro.services.user;

import com.ralnoro.services.InitializationException;

public class UserInitializationException extends InitializationException {

  public UserInitializationException(String message, Throwable rootException) {
    super(message, rootException);
  }

  public Throwable getRootException() {
    return getCause();
  }
}
