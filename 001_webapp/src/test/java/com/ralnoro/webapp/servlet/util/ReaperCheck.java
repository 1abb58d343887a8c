package com.ralnoro.webapp.servlet.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Checks that a new FileCache starts its reaper and that the reaper removes the entries older
 * than MAX_AGE. 001 and 002 each hold a FileCache of this name, with the same members, so it
 * checks the one in force where it runs.
 */
public class ReaperCheck {

  public static void reapsOldEntries() throws Exception {
    Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
    FileCache cache = new FileCache();
    Thread reaper = Thread.getAllStackTraces().keySet().stream()
        .filter(t -> !before.contains(t)).findFirst().orElseThrow();
    cache.addFile("old", "a");
    cache.addFile("new", "b");
    Field files = FileCache.class.getDeclaredField("_files");
    files.setAccessible(true);
    ((FileCache.FileCacheEntry) ((Map) files.get(cache)).get("old")).createTime = 0;

    // an interrupt wakes the reaper early
    reaper.interrupt();
    for (int i = 0; i < 100 && cache.findFile("old") != null; i++)
      Thread.sleep(50);
    assertNull(cache.findFile("old"));
    assertEquals("b", cache.findFile("new"));
  }
}
