/*
 * Loads every theme of the registry that a running ThemeServer serves, through
 * ThemesFactory.getInstance with the admin user. It checks names, labels, stylesheet URLs and
 * images. The same instance must then come back from the no-argument getInstance and back
 * ServletUtil.getTheme, which throws for an unknown theme.
 */
package com.ralnoro.webapp.themes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.services.webapp.ServicesFacade;
import com.ralnoro.webapp.ThemeServer;
import com.ralnoro.webapp.servlet.util.ServletUtil;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockServletContext;

class ThemesFactoryTest {

  @TempDir
  Path dir;

  @Test
  void loadsEveryThemeOfTheRegistry() throws Exception {
    try (ThemeServer server = new ThemeServer(dir)) {
      UserContextInterface uc = ServicesFacade.getUserService().getUser("admin");
      ThemesFactory tf = ThemesFactory.getInstance(uc, new MockServletContext());

      assertEquals(2, tf.getThemeNames().size());
      Theme blue = tf.getTheme("blue");
      assertEquals("Blue", blue.getLabel());
      assertEquals(List.of(server.uri() + "/themes/blue/styles/a.css", server.uri() + "/themes/blue/styles/b.css"),
          blue.getStyleSheets("SCREEN"));
      // banner_background resolves to the file navy; logo is not defined, so null.
      assertEquals("navy", blue.getImage("banner_background").getFile());
      assertNull(blue.getImage("logo"));
      // Green's sheet sits directly under the server's /styles path, unlike blue's themes/blue
      // prefix.
      assertEquals(List.of(server.uri() + "/styles/g.css"), tf.getTheme("green").getStyleSheets("SCREEN"));
      // The registry also lists missing.xml: it is requested exactly once and adds no theme,
      // leaving two.
      assertEquals(1, server.hits.get("/app/themes/missing.xml"));
      assertSame(tf, ThemesFactory.getInstance());
      assertSame(blue, ServletUtil.getTheme(uc, new MockServletContext(), "blue"));
      // purple is not among the loaded themes, so ServletUtil.getTheme throws
      // IllegalStateException.
      assertThrows(IllegalStateException.class, () -> ServletUtil.getTheme(uc, new MockServletContext(), "purple"));
    }
  }
}
