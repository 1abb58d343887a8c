/* Stand-in for the platform's set of a user's profiles, each under its name. */
package com.ralnoro.preferences;

import com.ralnoro.services.ServiceException;

import java.rmi.RemoteException;

public interface ProfilesInterface {

  Object getProfile(String name) throws ServiceException, RemoteException;
}
