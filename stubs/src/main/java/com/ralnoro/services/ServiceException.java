/* Stand-in for the platform's service exception: a service could not do what was asked. */
package com.ralnoro.services;

public class ServiceException extends Exception {

  public ServiceException(String message) {
    super(message);
  }

  public ServiceException(String message, Throwable cause) {
    super(message, cause);
  }
}
