/*
 * Stand-in for the platform's sign-in: a plain check against a small users file, the properties
 * file named by the system property com.ralnoro.services.users, one line a user:
 * userId=password,domain
 */
package com.ralnoro.services.user;

import com.ralnoro.preferences.ProfilesInterface;
import com.ralnoro.preferences.SASProfileInterface;
import com.ralnoro.services.information.OMIRepositoryInterface;
import com.ralnoro.services.session.SessionContext;
import com.ralnoro.services.session.SessionContextInterface;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.login.FailedLoginException;

public class UserService implements UserServiceInterface {

  public static final String USERS_FILE = "com.ralnoro.services.users";

  public UserContextInterface getUser(String userId) throws UserInitializationException {
    String[] entry = lookUp(userId);
    return new User(userId, entry[1]);
  }

  public UserContextInterface newUser(String userId, String password, String domain)
      throws UserInitializationException {
    String[] entry = lookUp(userId);
    if (!entry[0].equals(password) || !entry[1].equals(domain))
      throw refused(userId, new FailedLoginException("Wrong password or domain for " + userId));
    return new User(userId, domain);
  }

  // the password and domain of the user, from the users file
  private String[] lookUp(String userId) throws UserInitializationException {
    Properties users = new Properties();
    String file = System.getProperty(USERS_FILE);
    try (InputStream in = new FileInputStream(String.valueOf(file))) {
      users.load(in);
    } catch (IOException e) {
      throw refused(userId, e);
    }
    String entry = userId == null ? null : users.getProperty(userId);
    if (entry == null || entry.indexOf(',') < 0)
      throw refused(userId, new FailedLoginException("Unknown user " + userId));
    return entry.split(",", 2);
  }

  private static UserInitializationException refused(String userId, Throwable root) {
    return new UserInitializationException("Sign-in refused for " + userId, root);
  }

  /** A signed-in user, known in one domain under the id they signed in with. */
  static class User implements UserContextInterface {

    private final String _userId;
    private final String _domain;
    private final SessionContextInterface _sessionContext = new SessionContext(this);
    private final Map _profiles = new HashMap();

    User(String userId, String domain) {
      _userId = userId;
      _domain = domain;
    }

    public String getName() {
      return _userId;
    }

    public SessionContextInterface getSessionContext() {
      return _sessionContext;
    }

    public List getRepositories() {
      OMIRepositoryInterface repository = () -> _domain;
      return Collections.singletonList(repository);
    }

    public UserIdentityInterface getIdentityByDomain(String domain) {
      return _domain.equals(domain) ? () -> _userId : null;
    }

    public ProfilesInterface getProfile() {
      return name -> _profiles.computeIfAbsent(name, n -> new Profile());
    }

    public void destroy() {
      // the platform holds nothing for this user that needs releasing
    }
  }

  /** A user's profile; it keeps the client locale and stores nothing elsewhere. */
  static class Profile implements SASProfileInterface {

    private Locale _clientLocale;

    public void refresh() {
      // nothing is stored elsewhere, so there is nothing to read again
    }

    public void setClientLocale(Locale locale) {
      _clientLocale = locale;
    }
  }
}
