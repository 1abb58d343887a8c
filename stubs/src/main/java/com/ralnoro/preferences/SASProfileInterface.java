/* Stand-in for the platform's user profile (preferences). */
package com.ralnoro.preferences;

import com.ralnoro.services.ServiceException;

import java.rmi.RemoteException;
import java.util.Locale;

public interface SASProfileInterface {

  void refresh() throws RemoteException, ServiceException;

  void setClientLocale(Locale locale) throws RemoteException, ConfigurationPropertiesException;
}
