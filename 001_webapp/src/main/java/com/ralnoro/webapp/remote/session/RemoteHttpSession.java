/*
 * Holds the state of one session in plain fields that its creator fills through the setters.
 * Attributes live in a Hashtable, and the deprecated value methods route through getAttribute,
 * setAttribute and removeAttribute. invalidate asks the SessionFactory singleton to drop the entry
 * for this session's root host and root session ID, so both must be set before it is called. isNew
 * compares the two timestamps rather than tracking a flag.
 */
package com.ralnoro.webapp.remote.session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

/**
 * An HTTP session that SessionFactory keeps for a root host and root session
 * ID.
 */
public class RemoteHttpSession implements HttpSession {

  private String _id;
  private long _createTime;
  private long _lastAccessedTime;
  private int _maxInactiveInterval;
  private ServletContext _servletContext;
  private String _rootHost;
  private String _rootSessionId;
  /**
   * A Hashtable rejects null keys and values with NullPointerException. Because setAttribute turns
   * a null value into a removal, only a null name fails.
   */
  private Map _attributes = new Hashtable();

  public String getId() {
    return _id;
  }

  public void setId(String id) {
    _id = id;
  }

  public long getCreationTime() {
    return _createTime;
  }

  public void setCreateTime(long createTime) {
    _createTime = createTime;
  }

  public long getLastAccessedTime() {
    return _lastAccessedTime;
  }

  public void setLastAccessedTime(long lastAccessedTime) {
    _lastAccessedTime = lastAccessedTime;
  }

  public ServletContext getServletContext() {
    return _servletContext;
  }

  public void setServletContext(ServletContext servletContext) {
    _servletContext = servletContext;
  }

  public String getRootHost() {
    return _rootHost;
  }

  public void setRootHost(String rootHost) {
    _rootHost = rootHost;
  }

  public String getRootSessionId() {
    return _rootSessionId;
  }

  public void setRootSessionId(String rootSessionId) {
    _rootSessionId = rootSessionId;
  }

  public int getMaxInactiveInterval() {
    return _maxInactiveInterval;
  }

  public void setMaxInactiveInterval(int interval) {
    _maxInactiveInterval = interval;
  }

  /** @deprecated as in HttpSession */
  public javax.servlet.http.HttpSessionContext getSessionContext() {
    return null;
  }

  public Object getAttribute(String name) {
    return _attributes.get(name);
  }

  /** @deprecated as in HttpSession */
  public Object getValue(String name) {
    return getAttribute(name);
  }

  /**
   * Enumerates a copy of the names, so attributes can be removed while it
   * runs.
   */
  public Enumeration getAttributeNames() {
    return Collections.enumeration(new ArrayList(_attributes.keySet()));
  }

  /** @deprecated as in HttpSession */
  public String[] getValueNames() {
    // Unlike getAttributeNames this builds an array from the current keys, so the caller gets a
    // fixed list either way.
    return (String[]) _attributes.keySet().toArray(new String[0]);
  }

  public void setAttribute(String name, Object value) {
    // A null value removes the name, so getAttribute returns null afterwards just as if the name
    // had never been set.
    if (value == null)
      removeAttribute(name);
    else
      _attributes.put(name, value);
  }

  /** @deprecated as in HttpSession */
  public void putValue(String name, Object value) {
    setAttribute(name, value);
  }

  public void removeAttribute(String name) {
    _attributes.remove(name);
  }

  /** @deprecated as in HttpSession */
  public void removeValue(String name) {
    removeAttribute(name);
  }

  /**
   * Takes the session out of the SessionFactory.
   */
  public void invalidate() {
    // The session does not clear its own attributes here; it only asks the factory to forget it
    // under its root host and root session ID.
    SessionFactory.getInstance().invalidateSession(_rootHost, _rootSessionId);
  }

  public boolean isNew() {
    // Both times equal means no access has been recorded since creation. For example, 1000 and
    // 1000 gives true, and setLastAccessedTime(2000) then makes it false.
    return _createTime == _lastAccessedTime;
  }
}
