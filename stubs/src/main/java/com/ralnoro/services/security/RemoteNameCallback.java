/*
 * Stand-in for the platform's remote name callback: the JAAS callback with which the platform's
 * login asks for the name to use in a remote domain.
 */
package com.ralnoro.services.security;

import javax.security.auth.callback.NameCallback;

public class RemoteNameCallback extends NameCallback {

  public RemoteNameCallback(String prompt) {
    super(prompt);
  }
}
