/*
 * Contract for one holder per HTTP session of the user context, the local and remote session
 * contexts, the locale and the user's profile. The constants name a session attribute key and a
 * placeholder session id.
 */
package com.ralnoro.webapp.util;

import com.ralnoro.preferences.SASProfileInterface;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;

import java.rmi.RemoteException;
import java.util.Locale;

import org.apache.logging.log4j.Logger;

/**
 * Session Facade to facade handling of the User and SessionContexts. Also
 * facades allowing access to the users preferences via the SASProfile.
 */
public interface SessionFacade {

	public static final String PPM_SESSION_HANDLE = "PPM_SESSION_HANDLE";
	/**
	 * Session id reported when no HttpSession is attached.
	 */
	public static final String INVALID_SESSION_ID = "no.session";
	/**
	 * Session attribute key under which the facade is stored.
	 */
	public static final String SESSION_FACADE = "SESSION_FACADE";

	String getSessionId();

	UserContextInterface getUserContext();
	
	void setUserContext(UserContextInterface userContext);
	
	SessionContextInterface getLocalSessionContext();

	/**
	 * The implementation accepts the first value only and locks the local context when it is set.
	 */
	void setLocalSessionContext(SessionContextInterface ssc) 
					throws IllegalStateException, RemoteException;

	void setRemoteSessionContext(SessionContextInterface remoteSessionContext) 
					throws IllegalStateException, RemoteException;

  SASProfileInterface getProfile();
  
  void refreshProfile() throws RemoteException, ServiceException;
  
	SessionContextInterface getRemoteSessionContext();
	
	Locale getLocale();
	
	void setLocale(Locale locale);

	Logger getUserLogger() throws RemoteException;

	/**
	 * True when neither a user context nor a local session context is set.
	 */
	boolean isEmpty();
	
	/**
	 * Releases and clears the held contexts.
	 */
	void destroy();
}
