/*
 * Creates a SessionFacadeImpl on a mock session, fetches it back by session, and sets the user and
 * local session contexts twice each. The first value of each is kept and the second ignored.
 * Invalidating the session clears the facade, so isEmpty is true again and getUserContext gives
 * null.
 */
package com.ralnoro.webapp.util.impl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.services.webapp.ServicesFacade;
import com.ralnoro.webapp.ThemeServer;
import com.ralnoro.webapp.util.SessionFacade;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpSession;

class SessionFacadeImplTest {

  @TempDir
  Path dir;

  @Test
  void contextsAreSetOnceAndClearedWhenTheFacadeIsUnbound() throws Exception {
    new ThemeServer(dir).close();
    UserContextInterface first = ServicesFacade.getUserService().getUser("admin");
    UserContextInterface second = ServicesFacade.getUserService().getUser("admin");
    MockHttpSession session = new MockHttpSession();
    // The result is dropped; the test relies on the constructor storing the facade on the session,
    // where getSessionFacade finds it.
    new SessionFacadeImpl(session);
    SessionFacade facade = SessionFacadeImpl.getSessionFacade(session);
    assertTrue(facade.isEmpty());

    facade.setUserContext(first);
    facade.setUserContext(second);
    facade.setLocalSessionContext(first.getSessionContext());
    facade.setLocalSessionContext(second.getSessionContext());
    assertSame(first, facade.getUserContext());
    assertSame(first.getSessionContext(), facade.getLocalSessionContext());
    assertFalse(facade.isEmpty());
    // refreshProfile runs on a filled facade without throwing.
    facade.refreshProfile();

    // Invalidation unbinds the facade from the session, which clears its contexts.
    session.invalidate();
    assertTrue(facade.isEmpty());
    assertNull(facade.getUserContext());
  }
}
