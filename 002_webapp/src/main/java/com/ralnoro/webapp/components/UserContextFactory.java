package com.ralnoro.webapp.components;

import com.ralnoro.services.InitializationException;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.user.UserContextInterface;

import java.rmi.RemoteException;
import java.util.List;

/**
 * Creates the user contexts of named users.
 */
public interface UserContextFactory {

	/**
	 * @return the names of the available named users
	 */
	List getNames();

	/**
	 * Signs in the named user.
	 * @param name name of the user
	 * @return a new UserContextInterface, or null for an unknown name
	 */
	UserContextInterface create(String name)
		throws InitializationException, RemoteException, ServiceException;
}
