package com.ralnoro.webapp.components.services;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.user.UserServiceInterface;
import com.ralnoro.services.webapp.ServicesFacade;

import java.rmi.RemoteException;

/**
 * Gives the components the platform's services; the component container makes it.
 */
public class ServicesManager {

	/**
	 * @return the platform's user service
	 */
	public UserServiceInterface getUserService() throws RemoteException, ServiceException {
		return ServicesFacade.getUserService();
	}
}
