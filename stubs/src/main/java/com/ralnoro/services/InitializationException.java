/* Stand-in for the platform's initialization exception: a service object could not be made. */
package com.ralnoro.services;

public class InitializationException extends Exception {

  public InitializationException(String message, Throwable cause) {
    super(message, cause);
  }
}
