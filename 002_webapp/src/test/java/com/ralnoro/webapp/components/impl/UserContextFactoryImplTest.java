/*
 * Builds the component container from a servlet context whose components parameter lists
 * ServicesManager and UserContextFactoryImpl. It then locates the UserContextFactory and signs
 * named users in. It covers the listed names, webuser1 signing in as admin, null for the names
 * blank and nobody, and an exception with one ERROR log event for refused.
 */
package com.ralnoro.webapp.components.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ralnoro.midtier.components.container.util.impl.ComponentsUtil;
import com.ralnoro.services.user.UserInitializationException;
import com.ralnoro.webapp.CapturedLog;
import com.ralnoro.webapp.ThemeServer;
import com.ralnoro.webapp.components.UserContextFactory;
import com.ralnoro.webapp.components.services.ServicesManager;

import java.nio.file.Path;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockServletContext;

class UserContextFactoryImplTest {

  @TempDir
  Path dir;

  @Test
  void namedUsersSignInThroughTheUserService() throws Exception {
    new ThemeServer(dir).close();
    MockServletContext context = new MockServletContext();
    // Comma-separated here; ThemesUtilTest separates the same parameter with a space.
    context.addInitParameter(ComponentsUtil.COMPONENTS,
        ServicesManager.class.getName() + "," + UserContextFactoryImpl.class.getName());
    UserContextFactory factory = (UserContextFactory) ComponentsUtil.locateComponent(UserContextFactory.class, context);

    // Sorted so the check does not depend on the order getNames returns.
    assertEquals(List.of("refused", "webuser1"), factory.getNames().stream().sorted().toList());
    // The named user webuser1 signs in as the account admin.
    assertEquals("admin", factory.create("webuser1").getName());
    // Neither blank nor nobody is among the names, and create returns null for both.
    assertNull(factory.create("blank"));
    assertNull(factory.create("nobody"));
    try (CapturedLog log = new CapturedLog(Level.ERROR)) {
      // refused is listed but fails to sign in: the exception reaches the caller and exactly one
      // ERROR event is logged.
      assertThrows(UserInitializationException.class, () -> factory.create("refused"));
      assertEquals(1, log.events.size());
    }
  }
}
