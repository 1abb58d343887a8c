/* Stand-in for the platform's logging service: gives the logger of a name. */
package com.ralnoro.services.logging;

import java.rmi.RemoteException;

public interface LoggingServiceInterface {

  LoggerInterface getLogger(String name) throws RemoteException;
}
