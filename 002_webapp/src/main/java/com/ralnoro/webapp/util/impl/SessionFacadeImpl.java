/*
 * Implements the session facade on top of an HttpSession, in which it stores itself under
 * SESSION_FACADE when constructed. Each context setter is one-shot: a second call logs an error
 * and keeps the first value. Setting the local session context also locks it under SESSION_LOCKID.
 * When the facade is unbound from the session, destroy unlocks and destroys the contexts and
 * clears every field. The session and servlet context are transient, so after deserialization
 * getSessionId reports INVALID_SESSION_ID.
 */
package com.ralnoro.webapp.util.impl;

import com.ralnoro.midtier.components.container.util.impl.ComponentsUtil;
import com.ralnoro.preferences.ConfigurationPropertiesException;
import com.ralnoro.preferences.SASProfileInterface;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.session.LockingException;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.webapp.util.SessionFacade;
import com.ralnoro.webapp.i18n.RB;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Session backed implementation of the Session Facade.
 */
public class SessionFacadeImpl implements SessionFacade, java.io.Serializable, HttpSessionBindingListener {

	private static final long serialVersionUID = 423787210423189031L;
	private final static String _loggingContext = SessionFacadeImpl.class.getName();
	
	/**
	 * Null after deserialization; getAttribute and setAttribute then use _map instead.
	 */
	private transient HttpSession _session;
	protected transient ServletContext _servletContext;
	private Map _map;
	
	private UserContextInterface _userContext;
  /**
   * Destroyed and cleared by destroy along with the main user context.
   */
  private UserContextInterface _privUserContext;
	private SessionContextInterface _localSessionContext;
	private SessionContextInterface _remoteSessionContext;
	/**
	 * Token returned by lock; destroy passes it to unlock.
	 */
	private Object _localSessionLock;
	/**
	 * Lock id built from the session context interface's class name.
	 */
	private static final String SESSION_LOCKID = "SESSION_LOCKID."
		+ SessionContextInterface.class.getName();	
	
    private Locale _locale;
	
	/**
	 * Storing this object in the session makes the container call valueBound, and its later
	 * removal calls valueUnbound; the session must not be null.
	 */
	public SessionFacadeImpl(HttpSession session) {
		_session = session;
		_servletContext = _session.getServletContext();
		session.setAttribute(SESSION_FACADE, this);
	}
	
	/**
	 * Static method for convenience
	 */
	public static SessionFacade getSessionFacade(HttpSession session) {
		// Returns null when no facade has been constructed for this session.
		SessionFacade retval = (SessionFacade) session.getAttribute(SESSION_FACADE);
		return retval;
	}
	
	public String getSessionId() {
		String retval = SessionFacade.INVALID_SESSION_ID;
		if (_session != null) {
			retval = _session.getId();
		}
		return retval;
	}
	
	public UserContextInterface getUserContext() {
		return _userContext;
	}

	public void setUserContext(UserContextInterface userContext) {

		// One-shot: once a context is set, further calls only log, so a new context needs destroy
		// first.
		if(_userContext != null){
			String msg = RB.getStringResource("wai.user.context.not.null.txt", Locale.getDefault());
			getLogger().error(msg);
		} else {
			_userContext = userContext;
		}
	}
	public SessionContextInterface getLocalSessionContext() {
		return _localSessionContext;
	}
	
	public SessionContextInterface getRemoteSessionContext() {
		return _remoteSessionContext;
	}
	
	public void setLocalSessionContext(SessionContextInterface localSessionContext)
			throws IllegalStateException, RemoteException {

		// The context is assigned before locking, so if lock throws the field stays set with no
		// token, and destroy then skips unlock.
		if (_localSessionContext != null) {
			String msg = RB.getStringResource("wai.sessionContext.not.null.txt", Locale.getDefault());
			getLogger().error(msg);
		} else {
			_localSessionContext = localSessionContext;
			// lock local session
			_localSessionLock = _localSessionContext.lock(SESSION_LOCKID);
		}
	}

	public void setRemoteSessionContext(SessionContextInterface remoteSessionContext) 
					throws IllegalStateException, RemoteException {

		if (_remoteSessionContext != null) {
			String msg = RB.getStringResource("wai.remoteSessionContext.not.null.txt", Locale.getDefault());
			getLogger().error(msg);
		} else {
			_remoteSessionContext = remoteSessionContext;
		}
	}

	/**
	 * The remote session context is not considered.
	 */
	public boolean isEmpty() {
		return (getUserContext() == null && getLocalSessionContext() == null);
	}
	/**
	 * Convenience method for getting the SASProfile object
	 */
	public SASProfileInterface getProfile() {
		// Returns null when there is no user context, no profile, or the lookup fails; failures
		// are logged, not thrown.
		SASProfileInterface sasProfile = null;
		UserContextInterface userContext = getUserContext();
		try {
			if (userContext != null) {
				if (userContext.getProfile() != null) {
					sasProfile = (SASProfileInterface)userContext.getProfile().getProfile(
						"SAS");
				}
			}
		} catch (ServiceException e) {
			String msg = RB.getStringResource("wai.unable.to.get.sasProfile.txt", Locale.getDefault());
			getLogger().error(msg);
		} catch (RemoteException e) {
			String msg = RB.getStringResource("wai.unable.to.get.sasProfile.txt", Locale.getDefault());
			getLogger().error(msg);

		}
		return sasProfile;
	}
  
  public void refreshProfile() throws RemoteException, ServiceException {
    // Exceptions from refresh reach the caller, unlike failures inside getProfile; without a
    // profile there is nothing to refresh, and that is reported too.
    SASProfileInterface profile = getProfile();
    if (profile == null) {
      throw new ServiceException(RB.getStringResource("wai.unable.to.get.sasProfile.txt", Locale.getDefault()));
    }
    profile.refresh();
  }

	/**
	 * implements HttpSessionBindingListener
	 */
	public void valueBound(HttpSessionBindingEvent event) {
		//we dont care to do any work on value bound
	}

	/**
	 * implements HttpSessionBindingListener, called on session.invalidate();
	 */
	public void valueUnbound(HttpSessionBindingEvent event) {
		// Runs when the session is invalidated or the attribute is removed or replaced, so each of
		// these ends the held contexts.
		destroy();
	}
	
	/**
	 * When the session gets invalidate this method should be called to terminate
	 * everything that was started in regards to that session.  i.e. userContext,
	 * SessionContexts lock, SessionContexts etc.
	 *
	 */
	public void destroy() {
		// Each resource has its own try so one failure does not stop the others, and the fields
		// are cleared at the end in every case.
		try {
			if (_localSessionContext != null) {
				if (_localSessionLock != null) {
					try {
						// Unlocks before destroying, using the token taken in
						// setLocalSessionContext.
						_localSessionContext.unlock(_localSessionLock);
					} catch (Exception e) {
						// the context is still destroyed below
						e.printStackTrace();
					}
				}
				try {
					_localSessionContext.destroy();
				} catch (LockingException le) {
					// ignored
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (_userContext != null) {
				_userContext.destroy();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    
    try
    {
      if( _privUserContext != null ) {
        _privUserContext.destroy();
      }
    }
    catch (Exception e ) {
      e.printStackTrace();
    }
    
		// Clearing lets the one-shot setters accept values again and makes isEmpty true; a second
		// destroy then does nothing to the resources.
		_localSessionContext = null;
		_localSessionLock = null;
		_remoteSessionContext = null;
		_userContext = null;
    _privUserContext = null;
	}
	
	public Locale getLocale() {
		return _locale;
	}

	public void setLocale(Locale locale) {
		_locale = locale;
	}

	/**
	 * Null when no user context is set.
	 */
	public Logger getUserLogger() throws RemoteException {
		Logger retval = null;
		if (_userContext != null) {
			retval = org.apache.logging.log4j.LogManager.getLogger(_userContext.getClass());
		}
		return retval;
	}

	/**
	 * Reads from the session when there is one, else from _map; with neither, it throws
	 * IllegalStateException.
	 */
	protected Object getAttribute(String attrName) {
		Object retval = null;
		
		if (_session != null) {
			retval = _session.getAttribute(attrName);
		} else {
			if (_map == null) {
				String msg = RB.getStringResource("wai.session.and.map.not.set.txt", Locale.getDefault());
				throw new IllegalStateException(msg);
			}
			retval = _map.get(attrName);
		}
		return retval;
	}

	protected void setAttribute(String attrName, Object attrVal) {
		if (_session != null) {
			_session.setAttribute(attrName, attrVal);
		} else {
			if (_map == null) {
				String msg = RB.getStringResource("wai.session.and.map.not.set.txt", Locale.getDefault());
				throw new IllegalStateException(msg);
			}
			_map.put(attrName, attrVal);
		}
	}
	
	/**
	 * Prefers a logger named after the user context's class, else a Logger component located
	 * through the servlet context.
	 */
	private Logger getLogger() {
		Logger retval = null;
		if (_userContext != null) {
			retval = org.apache.logging.log4j.LogManager.getLogger(_userContext.getClass());
		} else {
			retval = (Logger) ComponentsUtil.locateComponent(Logger.class, _servletContext);
		}
        return retval;
    }


    
    /**
     * Set the Browser locale as the client locale of the user's SAS profile.
     * @param browserLocale the Locale that represents the browser language
     */
    public void setBrowserLocale(Locale browserLocale) {
        // Does nothing without a profile; both exception types are logged through the servlet
        // context and not rethrown.
        try {
            SASProfileInterface profile = getProfile();
            if (profile != null) {
                profile.setClientLocale(browserLocale);
            }
        } catch (RemoteException e) {
             _servletContext.log(e.getMessage(), e);
        } catch (ConfigurationPropertiesException e) {
            _servletContext.log(e.getMessage(), e);
        }
    }

}
