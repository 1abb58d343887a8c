package com.ralnoro.webapp.servlet.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.webapp.ThemeServer;

import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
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
    MockServletContext context = new MockServletContext("file:" + dir, new DefaultResourceLoader());
    assertEquals("first", ServletUtil.getFileAsString(context, "/page.txt"));
    Files.writeString(dir.resolve("page.txt"), "second");
    assertEquals("first", ServletUtil.getFileAsString(context, "/page.txt"));
  }

  @Test
  void urlsAreReadOverHttpOnceAndCached() throws Exception {
    try (ThemeServer server = new ThemeServer(dir)) {
      URL url = new URL(server.uri() + "/themes/green.xml");
      assertEquals(ThemeServer.GREEN, ServletUtil.getFileAsString(url));
      assertEquals(ThemeServer.GREEN, ServletUtil.getFileAsString(url));
      assertEquals(1, server.hits.get("/app/themes/green.xml"));
      assertNull(ServletUtil.getFileAsString(new URL(server.uri() + "/none.xml")));
    }
  }

  @Test
  void privilegedUserComesFromTheContextParameter() throws Exception {
    new ThemeServer(dir).close();
    MockServletContext context = new MockServletContext();
    MockHttpServletRequest request = new MockHttpServletRequest(context);
    assertThrows(IllegalArgumentException.class, () -> ServletUtil.getPrivUserContext(request));
    context.addInitParameter(ServletUtil.PRIV_USERID, "admin");
    assertEquals("admin", ServletUtil.getPrivUserContext(request).getName());
  }

  @Test
  void temporaryLoggerRestoresTheLevel() throws Exception {
    Logger xml = Logger.getLogger("com.ralnoro.metadata.xml");
    xml.setLevel(Level.WARNING);
    SASTemporaryLogger temporary = ServletUtil.DebugMetadataXMLToLogger();
    assertEquals(Level.FINE, xml.getLevel());
    temporary.destroy();
    assertEquals(Level.WARNING, xml.getLevel());
  }

  @Test
  void reaperRemovesOldEntries() throws Exception {
    Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
    FileCache cache = new FileCache();
    Thread reaper = Thread.getAllStackTraces().keySet().stream()
        .filter(t -> !before.contains(t)).findFirst().orElseThrow();
    cache.addFile("old", "a");
    cache.addFile("new", "b");
    Field files = FileCache.class.getDeclaredField("_files");
    files.setAccessible(true);
    ((FileCache.FileCacheEntry) ((Map) files.get(cache)).get("old")).createTime = 0;

    reaper.interrupt();
    for (int i = 0; i < 100 && cache.findFile("old") != null; i++)
      Thread.sleep(50);
    assertNull(cache.findFile("old"));
    assertEquals("b", cache.findFile("new"));
    assertTrue(reaper.isDaemon());
  }
}
