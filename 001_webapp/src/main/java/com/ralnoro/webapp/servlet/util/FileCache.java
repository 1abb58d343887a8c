package com.ralnoro.webapp.servlet.util;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Provides an in-memory cache for files used across servlets.
 */
public class FileCache {

  /** A time to live (maximum age of a cached file entry), in milliseconds. */
  private static final long MAX_AGE = 300000; // 5 Minutes..

  /**
   * Stores the cached files.
   */
  private Map _files = new Hashtable();
  /** The cache reaper */
  private CacheReaper _reaper = new CacheReaper(_files);

  /**
   * Sets the cache and starts the cache reaper.
   */
  public FileCache() {
    Thread t = new Thread(_reaper);
    t.setDaemon(true);
    t.start();
  }

  /**
   * Adds a file to the cache.
   * 
   * @param name key for the data
   * @param file data to cache
   */
  public void addFile(String name, String file) {
    FileCacheEntry fce = new FileCacheEntry();
    fce.name = name;
    fce.contents = file;
    fce.createTime = System.currentTimeMillis();
    _files.put(name, fce);
    _reaper.addEntry(name);
  }

  /**
   * Finds a file in the cache. If it doesn't exist, returns null.
   * 
   * @param name the key to lookup
   * @return data if found
   */
  public String findFile(String name) {
    String retval = null;
    FileCacheEntry fce = (FileCacheEntry) _files.get(name);
    if (fce != null) retval = fce.contents;
    return retval;
  }

  /**
   * Holds a single cache entry.
   */
  class FileCacheEntry {
    String name;
    String contents;
    long createTime;
  }

  /**
   * Implements a cache reaper which removes stale cached files. A thread runs
   * the CacheReaper every minute to verify that the cached items remain valid.
   */
  class CacheReaper implements Runnable {
    private Map _cache;
    private List _entryKeys = new Vector();

    /**
     * Creates the CacheReaper and sets the map of cached files.
     * 
     * @param cache the cached entries
     */
    public CacheReaper(Map cache) {
      _cache = cache;
    }

    /**
     * Runs the CacheReaper every minute to verify that cached items are still
     * valid, based on MAX_AGE. If the cache aged, removes the item from the
     * cache. This MUST be run as a normal or daemon thread.
     */
    public void run() {
      // Yes, this is an infinite loop, but we're running in our own thread
      // so that makes it ok.
      while (true) {
        // Wait for a while.
        try {
          Thread.sleep(60000);
        } catch (InterruptedException e) { /** Don't care if we're interrupted. */
        }

        // Copy the list of keys so that entries can be removed while
        // iterating.
        List keysSnapshot = new ArrayList();
        keysSnapshot.addAll(_entryKeys);
        long currentTime = System.currentTimeMillis();
        for (Iterator iter = keysSnapshot.iterator(); iter.hasNext();) {
          String key = (String) iter.next();
          FileCacheEntry fce = (FileCacheEntry) _cache.get(key);
          if (fce != null) {
            // Remove the entry if it is older than the maximum age
            if (currentTime - fce.createTime > MAX_AGE) {
              _entryKeys.remove(key);
              _cache.remove(key);
            }
          }
        }
      }
    }

    /**
     * Adds an entry to the list of entry keys so we can remove them if need be.
     * 
     * @param entry The entry to add.
     */
    public void addEntry(String entry) {
      if (!_entryKeys.contains(entry)) _entryKeys.add(entry);
    }
  }
}
