/*
 * Checks ServletUtil's helpers. Files read through a servlet context or over HTTP are cached after
 * the first read; a missing context file throws while a missing URL gives null. The privileged
 * user comes from a context init parameter, the metadata XML logger is raised to FINE and then
 * restored, and FileCache's reaper removes old entries.
 */
package com.ralnoro.webapp.servlet.util;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ralnoro.webapp.ThemeServer;

import java.io.FileNotFoundException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockServletContext;

class ServletUtilTest {

  @TempDir
  Path dir;

  @Test
  void contextFilesAreReadOnceAndCached() throws Exception {
    Files.writeString(dir.resolve("page.txt"), "first");
    // The file: base makes the mock context resolve resource paths against the temporary
    // directory.
    MockServletContext context = new MockServletContext("file:" + dir, new DefaultResourceLoader());
    assertEquals("first", ServletUtil.getFileAsString(context, "/page.txt"));
    Files.writeString(dir.resolve("page.txt"), "second");
    // The new content on disk is not seen, so the second read came from the cache.
    assertEquals("first", ServletUtil.getFileAsString(context, "/page.txt"));
    assertThrows(FileNotFoundException.class, () -> ServletUtil.getFileAsString(context, "/none.txt"));
  }

  @Test
  void urlsAreReadOverHttpOnceAndCached() throws Exception {
    try (ThemeServer server = new ThemeServer(dir)) {
      URL url = new URL(server.uri() + "/themes/green.xml");
      assertEquals(ThemeServer.GREEN, ServletUtil.getFileAsString(url));
      assertEquals(ThemeServer.GREEN, ServletUtil.getFileAsString(url));
      // One hit for two reads shows that the second read was served from the cache.
      assertEquals(1, server.hits.get("/app/themes/green.xml"));
      assertNull(ServletUtil.getFileAsString(new URL(server.uri() + "/none.xml")));
    }
    // a URL with no port goes to the protocol's default port
    assertDoesNotThrow(() -> ServletUtil.getFileAsString(new URL("http://127.0.0.1/themes/a.xml")));
  }

  @Test
  void privilegedUserComesFromTheContextParameter() throws Exception {
    // Only the users file and the system property that ThemeServer leaves behind are needed here,
    // so that admin can be found.
    new ThemeServer(dir).close();
    MockServletContext context = new MockServletContext();
    MockHttpServletRequest request = new MockHttpServletRequest(context);
    // Without the init parameter the lookup throws IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> ServletUtil.getPrivUserContext(request));
    context.addInitParameter(ServletUtil.PRIV_USERID, "admin");
    assertEquals("admin", ServletUtil.getPrivUserContext(request).getName());
  }

  @Test
  void temporaryLoggerRestoresTheLevel() throws Exception {
    Logger xml = Logger.getLogger("com.ralnoro.metadata.xml");
    xml.setLevel(Level.WARNING);
    SASTemporaryLogger temporary = ServletUtil.DebugMetadataXMLToLogger();
    // DebugMetadataXMLToLogger sets the level to FINE, and destroy puts back the WARNING set just
    // before.
    assertEquals(Level.FINE, xml.getLevel());
    temporary.destroy();
    assertEquals(Level.WARNING, xml.getLevel());
  }

  @Test
  void reaperRemovesOldEntries() throws Exception {
    // ReaperCheck lives in this package, so it checks the FileCache found on this test classpath.
    ReaperCheck.reapsOldEntries();
  }
}
