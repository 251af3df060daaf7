package components.core.interfaces;

import java.util.HashMap;
import java.util.Map;

/** Data cached for one backend session: per key the filter that built the data and the data itself. */
public class CacheData
{
	/** One cached result with the filter it was built for */
	public static class CacheEntry
	{
		public Object filter;
		public Object data;
	}

	private final Map<String, CacheEntry> cacheEntries = new HashMap<>();

	public synchronized Map<String, CacheEntry> getCacheEntries()
	{
		// Returns the map itself, not a copy, so changes made through it change the cache.
		return this.cacheEntries;
	}

	/** @return the entry for the key, an empty one when nothing is cached yet */
	public synchronized CacheEntry getCacheEntry(String key)
	{
		// A lookup alone adds the key. The new entry has null filter and data.
		return this.cacheEntries.computeIfAbsent(key, k -> new CacheEntry());
	}

	public synchronized void setCacheEntry(String key, Object filter, Object data)
	{
		// Updates the existing entry in place, so holders of it see the new values.
		CacheEntry entry = getCacheEntry(key);
		entry.filter = filter;
		entry.data = data;
	}
}
