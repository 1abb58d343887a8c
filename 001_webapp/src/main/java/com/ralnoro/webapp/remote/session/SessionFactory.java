package com.ralnoro.webapp.remote.session;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The session factory creates new HTTP sessions.
 */
public class SessionFactory {

  private static SessionFactory _instance = new SessionFactory();
  /** The maximum value of the session ID counter. */
  private static final long MAX_ID_VALUE = 100000000;

  /** Map of host names. Each value is another Map of sessions for that host. */
  private Map _hosts = new HashMap();

  /**
   * This is a key for reaching sessions. It is the hash-code of the factory
   * class.
   */
  private String _idBase = String.valueOf(SessionFactory.class.hashCode());

  /** Counter for session IDs. */
  private long _idCounter = 0;

  /**
   * Creates a constructor that cannot be called from outside this class.
   */
  private SessionFactory() {
  }

  /**
   * Gets a singleton.
   * 
   * @return a singleton
   */
  public static SessionFactory getInstance() {
    return _instance;
  }

  /**
   * Gets a session from the root session ID and root host, taken from the
   * request attributes or, if absent, the request parameters.
   * 
   * @param request an HTTP servlet request object
   * @return an HTTP servlet session
   */
  public RemoteHttpSession getSession(HttpServletRequest request) {
    if (_hosts == null) return null;

    String rootSessionId = (String) request.getAttribute("saspfs_http_root_session_id");
    if (rootSessionId == null)
      rootSessionId = request.getParameter("saspfs_http_root_session_id");

    String rootHost = (String) request.getAttribute("saspfs_http_root_session_host");
    if (rootHost == null)
      rootHost = request.getParameter("saspfs_http_root_session_host");

    RemoteHttpSession retval = getSession(request.getSession(), rootHost, rootSessionId);

    if (retval != null) retval.setLastAccessedTime(System.currentTimeMillis());

    return retval;
  }

  /**
   * Removes a session from the factory.
   * 
   * @param rootHost the root host ID for the session
   * @param rootSessionId the root session ID for the session
   * @return the removed HTTP session
   */
  public synchronized HttpSession invalidateSession(String rootHost, String rootSessionId) {
    HttpSession retval = null;

    if (_hosts != null) {
      Map sessions = (Map) _hosts.get(rootHost);
      if (sessions != null) {
        retval = (HttpSession) sessions.remove(rootSessionId);
        // Remove host from map if it has no session attached to it..
        if (sessions.size() == 0) _hosts.remove(rootHost);
      }
    }

    return retval;
  }

  /**
   * Invalidates session objects that have not been accessed in the last
   * timeout milliseconds.
   * 
   * @param timeout number of milliseconds before a session is invalidated
   */
  public synchronized void harvestSessions(long timeout) {
    List hosts = new ArrayList();
    hosts.addAll(_hosts.keySet());
    for (Iterator iter = hosts.iterator(); iter.hasNext();) {
        String host = (String) iter.next();
        Map sessions = (Map) _hosts.get(host);
        harvestSessions(sessions, timeout);
    }
  }

  /**
   * Removes all hosts and sessions from the factory.
   */
  public synchronized void destroy() {
    _hosts.clear();
    _hosts = null;
  }

  /**
   * Gets a session for the given root host ID and root session ID.
   * 
   * @param session an HTTP servlet session object
   * @param rootHost the HTTP root host for this call
   * @param rootSessionId the HTTP root session ID for this call
   * @return an HTTP servlet session object
   */
  private synchronized RemoteHttpSession getSession(HttpSession session, String rootHost, String rootSessionId) {
    // Get the map of session IDs for this host
    Map sessions = (Map) _hosts.get(rootHost);
    if (sessions == null) {
      synchronized (_hosts) {
        sessions = new HashMap();
        _hosts.put(rootHost, sessions);
      }
    }

    // See if there is an existing session keyed to this root session ID
    RemoteHttpSession retval = (RemoteHttpSession) sessions.get(rootSessionId);
    // If there is no session, create one and add it to the session IDs for
    // this host ID.
    if (retval == null) {
      retval = createSession(session);
      retval.setRootHost(rootHost);
      retval.setRootSessionId(rootSessionId);
      sessions.put(rootSessionId, retval);
    }

    return retval;
  }

  /**
   * Creates an HTTP remote session. Do not set the root session ID or root host
   * here, as it is better done in the calling method.
   * 
   * @param session an HTTP servlet session object
   * @return an HTTP servlet session
   */
  private RemoteHttpSession createSession(HttpSession session) {
    long currentTime = System.currentTimeMillis();
    RemoteHttpSession retval = new RemoteHttpSession();
    retval.setCreateTime(currentTime);
    retval.setLastAccessedTime(currentTime);
    retval.setId(generateId());
    retval.setServletContext(session.getServletContext());
    return retval;
  }

  /**
   * Generates a unique session ID by suffixing it with a number from a
   * synchronized counter.
   * 
   * @return a session ID
   */
  private synchronized String generateId() {
    StringBuffer buf = new StringBuffer();
    buf.append(_idBase);
    buf.append(_idCounter++);
    if (_idCounter > MAX_ID_VALUE) _idCounter = 0;
    return buf.toString();
  }

  /**
   * Abandons sessions for a host ID if they have not been accessed since
   * timeout.
   * 
   * @param sessions the sessions to traverse
   * @param timeout the number of milliseconds that are used to determine if a
   *            session should be invalidated
   */
  private void harvestSessions(Map sessions, long timeout) {
    List sessionIds = new ArrayList();
    List toInvalidate = new ArrayList();
    sessionIds.addAll(sessions.keySet());
    long currentTime = System.currentTimeMillis();

    // Find out which sessions to invalidate
    for (Iterator iter = sessionIds.iterator(); iter.hasNext();) {
      String sessionId = (String) iter.next();
      RemoteHttpSession session = (RemoteHttpSession) sessions.get(sessionId);

      if (session != null) {
        if (currentTime - session.getLastAccessedTime() > timeout)
          toInvalidate.add(session);
      }
    }

    if (toInvalidate.size() > 0) {
      // Invalidate the sessions and remove their attributes.
      for (Iterator iter = toInvalidate.iterator(); iter.hasNext();) {
        RemoteHttpSession session = (RemoteHttpSession) iter.next();
        if (session != null) {
          invalidateSession(session.getRootHost(), session.getRootSessionId());
          Enumeration attributeNames = session.getAttributeNames();
          while (attributeNames.hasMoreElements()) {
            String key = (String) attributeNames.nextElement();
            session.removeAttribute(key);
          }
        }
      }

      toInvalidate.clear();
    }
  }

}
