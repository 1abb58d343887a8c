/*
 * Stand-in for the platform's services facade: hands out the logging, user and information
 * services of this machine. Logging goes to java.util.logging, sign-in reads the users file and
 * the information search reads the metadata repository file (see README.md).
 */
package com.ralnoro.services.webapp;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.InformationService;
import com.ralnoro.services.information.InformationServiceInterface;
import com.ralnoro.services.logging.JdkLogger;
import com.ralnoro.services.logging.LoggingServiceInterface;
import com.ralnoro.services.user.UserService;
import com.ralnoro.services.user.UserServiceInterface;

import java.rmi.RemoteException;

public final class ServicesFacade {

  private static final LoggingServiceInterface _loggingService = JdkLogger::new;
  private static final UserServiceInterface _userService = new UserService();
  private static final InformationServiceInterface _informationService = new InformationService();

  private ServicesFacade() {
  }

  public static LoggingServiceInterface getLoggingService() throws RemoteException, ServiceException {
    return _loggingService;
  }

  public static UserServiceInterface getUserService() throws RemoteException, ServiceException {
    return _userService;
  }

  public static InformationServiceInterface getInformationService() throws RemoteException, ServiceException {
    return _informationService;
  }
}
