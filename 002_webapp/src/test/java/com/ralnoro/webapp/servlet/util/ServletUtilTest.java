/*
 * Exercises ServletUtil: getTheme over a freshly loaded ThemesFactory, readUrl with its retry
 * count and optional theme proxy, and cached context files. It also covers full URLs and the
 * privileged user of a request, the temporary debug logger for metadata XML, and the reaper.
 * ThemeServer serves the theme files over HTTP. Its hits map counts requests per path, which shows
 * how often a URL was fetched.
 */
package com.ralnoro.webapp.servlet.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.services.webapp.ServicesFacade;
import com.ralnoro.webapp.ThemeServer;
import com.ralnoro.webapp.themes.Theme;
import com.ralnoro.webapp.themes.ThemesFactory;

import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.config.Configurator;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockServletContext;

class ServletUtilTest {

  @TempDir
  Path dir;

  // ThemesFactory keeps the one instance that it loads; each theme test loads its own
  private static Theme getTheme(String themeName) throws Exception {
    // Clearing the static field tf by reflection makes the next ServletUtil.getTheme load the
    // registry again, so changes to the served files are seen.
    Field tf = ThemesFactory.class.getDeclaredField("tf");
    tf.setAccessible(true);
    tf.set(null, null);
    UserContextInterface uc = ServicesFacade.getUserService().getUser("admin");
    return ServletUtil.getTheme(uc, new MockServletContext(), themeName);
  }

  @Test
  void themesAreReadFromTheRegistryWithDefaultAsFallback() throws Exception {
    try (ThemeServer server = new ThemeServer(dir)) {
      server.listBlueAndDefault();
      assertEquals("Blue", getTheme("blue").getLabel());
      // purple is unknown, so the default theme is returned.
      assertEquals("Default", getTheme("purple").getLabel());

      // The listing now names only blue; with no default to fall back on, an unknown theme throws.
      server.files.put("/app/themes/ThemeXMLFiles.config", "blue.xml\n");
      assertThrows(IllegalStateException.class, () -> getTheme("purple"));
    }
  }

  @Test
  @Timeout(value = 5, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
  void readUrlCountsTriesAndTakesTheThemeProxyOnlyWhenBothPropertiesAreSet() throws Exception {
    try (ThemeServer server = new ThemeServer(dir)) {
      // A missing file with 3 tries returns null after exactly three requests.
      assertNull(ServletUtil.readUrl(new URL(server.uri() + "/none.xml"), 3, 0, null, null, false));
      assertEquals(3, server.hits.get("/app/none.xml"));
      URL local = new URL(server.uri().replace("localhost", "127.0.0.1") + "/themes/green.xml");
      assertEquals(ThemeServer.GREEN, ServletUtil.readUrl(local, 1, 0, "127.", null, false));

      // The .invalid domain is reserved and never resolves, so this URL can only be reached
      // through a proxy.
      URL elsewhere = new URL("http://themes.invalid/app/themes/green.xml");
      System.setProperty("sas.theme.http.proxyHost", "localhost");
      // Only the proxy host is set, so no proxy is used and the fetch fails even with the last
      // argument true.
      assertNull(ServletUtil.readUrl(elsewhere, 1, 0, null, null, true));
      System.setProperty("sas.theme.http.proxyPort", server.uri().replaceAll(".*:(\\d+)/app", "$1"));
      try {
        // Both properties are set but the last argument is false, so still no proxy.
        assertNull(ServletUtil.readUrl(elsewhere, 1, 0, null, null, false));
        // Both are set and the argument is true: ThemeServer acts as proxy and answers by the path
        // of green.xml.
        assertEquals(ThemeServer.GREEN, ServletUtil.readUrl(elsewhere, 1, 0, null, null, true));
      } finally {
        // Cleared in finally so the proxy settings do not reach later tests.
        System.clearProperty("sas.theme.http.proxyHost");
        System.clearProperty("sas.theme.http.proxyPort");
      }
    }
  }

  @Test
  void contextFilesAreCachedAndRequestsGiveUrlsAndThePrivilegedUser() throws Exception {
    new ThemeServer(dir).close();
    Files.writeString(dir.resolve("page.txt"), "first");
    // Resources resolve from the temporary directory.
    MockServletContext context = new MockServletContext("file:" + dir, new DefaultResourceLoader());
    assertEquals("first", ServletUtil.getFileAsString(context, "/page.txt"));
    Files.writeString(dir.resolve("page.txt"), "second");
    // The file changed on disk, but the cached content first is returned.
    assertEquals("first", ServletUtil.getFileAsString(context, "/page.txt"));
    assertNull(ServletUtil.getFileAsString(context, "/none.txt"));

    context.addInitParameter(ServletUtil.PRIV_USERID, "admin");
    MockHttpServletRequest request = new MockHttpServletRequest(context, "GET", "/app/page");
    request.setContextPath("/app");
    // The mock request defaults to host localhost and port 80, and the port is written out even
    // though it is 80.
    assertEquals("http://localhost:80/app/x.jsp", ServletUtil.buildFullURL(request, "/x.jsp"));
    // The privileged user comes from the PRIV_USERID init parameter set above.
    assertEquals("admin", ServletUtil.getPrivUserContext(request).getName());
  }

  @Test
  void temporaryLoggerRestoresTheLevel() throws Exception {
    Configurator.setLevel("com.ralnoro.metadata.xml", Level.WARN);
    SASTemporaryLogger temporary = ServletUtil.DebugMetadataXMLToLogger();
    // DebugMetadataXMLToLogger raises the metadata XML logger from WARN to DEBUG.
    assertEquals(Level.DEBUG, LogManager.getLogger("com.ralnoro.metadata.xml").getLevel());
    temporary.destroy();
    // destroy restores the level that was in force before, WARN.
    assertEquals(Level.WARN, LogManager.getLogger("com.ralnoro.metadata.xml").getLevel());
  }

  @Test
  void reaperRemovesOldEntries() throws Exception {
    ReaperCheck.reapsOldEntries();
  }
}
