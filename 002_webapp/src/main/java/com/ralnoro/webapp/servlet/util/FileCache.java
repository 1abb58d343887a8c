package com.ralnoro.webapp.servlet.util;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * A simple Object used for caching Files by value.  When used in conjunction
 * with the ServletUtil.getFileAsString() static methods, file contents are read once
 * and then served from this cache.
 */
public class FileCache
{
	/**  Maximum age in milliseconds of a cache entry before it is reaped */
	private static final long MAX_AGE = 1000 * 60 * 5;
	/** Collection of currently loaded files from cache */
	private Map _files = new Hashtable();
	/** Removes the entries older than MAX_AGE */
	private CacheReaper _reaper = new CacheReaper(_files);

	/**
	 * Starts the cache reaper on a daemon thread.
	 */
	public FileCache()
	{
		Thread t = new Thread(_reaper);
		t.setDaemon(true);
		t.start();
	}
	
	/**
	 * Caches a file's contents by value under the name provided
	 * @param name Name used to reference file, should be unique.
	 * @param file String content of the requested file. 
	 */
	public void addFile(String name, String file)
	{
		// A second add under the same name replaces the earlier entry and restarts its age.
		// Hashtable rejects a null name or null contents with a NullPointerException.
		FileCacheEntry fce = new FileCacheEntry();
		fce.name = name;
		fce.contents = file;
		fce.createTime = System.currentTimeMillis();
		_files.put(name, fce);
		_reaper.addEntry(name);
	}
	/**
	 * Locates the file from the cache collection.
	 * @param name Name associated to a cached file
	 * @return String value of a file content that was stored to the cache.
	 */
	public String findFile(String name)
	{
		// Null means the name is not cached; callers take that as the signal to load the file
		// themselves.
		String retval = null;
		FileCacheEntry fce = (FileCacheEntry)_files.get(name);
		if (fce != null)
		{
			retval = fce.contents;
		}
		return retval;
	}
	/**
	 * <p>Simple Dataclass to isolate the files content.  Cache entries will need
	 * to be easily reference such as by name or creation time as well as the actual
	 * file's contents.</p>
	 */ 
	class FileCacheEntry
	{
		String name;
		String contents;
		long createTime;
	}
	/**
	 * Removes cache entries older than MAX_AGE, but it only checks keys that were registered
	 * through addEntry.
	 */
	class CacheReaper implements Runnable
	{		
		private Map _cache;
		private List _entryKeys = new Vector();
		
		public CacheReaper(Map cache)
		{
			_cache = cache;
		}
		
		public void run()
		{
			while (true)
			{
				try {
					// Wakes once a minute, so an entry can outlive MAX_AGE by up to about a
					// minute.
					Thread.sleep(1L * 1000L * 60L);
				} catch (InterruptedException e) {
					// Interruption only wakes the reaper early.
				}
				
				// We'll need to iterate through our cache and compare against our entryKeys
				//   to determine which items are invalid. 
				List keysSnapshot = new ArrayList();
				// Iterate over a copy so that removing keys inside the loop does not disturb
				// iteration of the live Vector.
				keysSnapshot.addAll(_entryKeys);
				
				long currentTime = System.currentTimeMillis();
				for (Iterator iter = keysSnapshot.iterator() ; iter.hasNext() ; )
				{
					String key = (String)iter.next();
					FileCacheEntry fce = (FileCacheEntry)_cache.get(key);
					// MAX_AGE is 5 minutes (300000 ms). A key whose entry is already gone from the
					// map stays in _entryKeys.
					if ((fce != null) && ((currentTime - fce.createTime) > MAX_AGE))
					{
						_entryKeys.remove(key);
						_cache.remove(key);
					}
				}
			}
		}
		
		public void addEntry(String entry)
		{
			if (!_entryKeys.contains(entry))
			{
				_entryKeys.add(entry);
			}
		}
	}
}
