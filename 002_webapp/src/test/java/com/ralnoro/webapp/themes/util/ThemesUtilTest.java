/*
 * Registers ThemesManagerImpl in a component container built from a mock servlet context. Its
 * constructor reads the registry that ThemeServer serves as the privileged admin user. The test
 * then checks the ThemesUtil helpers on a request: the default theme, the background with and
 * without a theme on the request, the theme name and the stylesheet links. A second test runs
 * DefaultThemesManagerInitializer on a registry entry that has no connection.
 */
package com.ralnoro.webapp.themes.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.midtier.components.container.util.impl.ComponentsUtil;
import com.ralnoro.services.webapp.ServicesFacade;
import com.ralnoro.webapp.ThemeServer;
import com.ralnoro.webapp.components.services.ServicesManager;
import com.ralnoro.webapp.servlet.util.ServletUtil;
import com.ralnoro.webapp.themes.Theme;
import com.ralnoro.webapp.themes.components.ThemesManager;
import com.ralnoro.webapp.themes.components.impl.DefaultThemesManagerInitializer;
import com.ralnoro.webapp.themes.components.impl.ThemesManagerImpl;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockServletContext;

class ThemesUtilTest {

  @TempDir
  Path dir;

  @Test
  void themesManagerComponentReadsTheRegistryAndTheRequestThemeIsWrittenOut() throws Exception {
    try (ThemeServer server = new ThemeServer(dir)) {
      server.listBlueAndDefault();
      MockServletContext context = new MockServletContext();
      context.addInitParameter(ServletUtil.PRIV_USERID, "admin");
      // ThemesManagerImpl takes a ServicesManager in its constructor, and both are made from this
      // list.
      context.addInitParameter(ComponentsUtil.COMPONENTS,
          ServicesManager.class.getName() + " " + ThemesManagerImpl.class.getName());
      MockHttpServletRequest request = new MockHttpServletRequest(context);

      // A null first argument still gives the default theme.
      assertEquals("Default", ThemesUtil.getDefaultTheme(null, request).getLabel());
      // No theme object is on the request yet, and the background is white.
      assertEquals("white", ThemesUtil.getThemeBackground(request));

      Theme blue = ((ThemesManager) ComponentsUtil.locateComponent(ThemesManager.class, request)).getTheme("blue");
      // The attribute that ThemesUtil reads the request's theme from.
      request.setAttribute("sas.framework.themeobject", blue);
      assertEquals("blue", ThemesUtil.getThemeName(request));
      assertEquals("navy", ThemesUtil.getThemeBackground(request));
      String prefix = "<link rel=stylesheet href=\"" + server.uri() + "/themes/blue/styles/";
      // One link line per screen sheet, a then b, each ending in a newline.
      assertEquals(prefix + "a.css\" type=\"text/css\">\n" + prefix + "b.css\" type=\"text/css\">\n",
          ThemesUtil.getThemeStyles(null, request));
      // blue.xml was fetched once, when the component was made; the lookups above do not fetch it
      // again.
      assertEquals(1, server.hits.get("/app/themes/blue.xml"));
    }
  }

  @Test
  void aRegistryEntryWithoutConnectionStillFinishes() throws Exception {
    new ThemeServer(dir).close();
    Files.writeString(dir.resolve("repository.txt"), "DeployedComponent|SAS Presentation Theme|Themes|\n");
    // A null manager is passed; with an entry that has no connection, init still finishes.
    DefaultThemesManagerInitializer initializer = new DefaultThemesManagerInitializer(null,
        ServicesFacade.getUserService().getUser("admin"), LogManager.getLogger(ThemesUtilTest.class));
    initializer.init();
    assertTrue(initializer.isFinished());
  }
}
