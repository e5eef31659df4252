package com.ixlalio.volley;

import java.util.Collections;
import java.util.Map;

/**
 * An interface for a cache keyed by request.
 */
public interface Cache
{
	/**
	 * Data and metadata for an entry returned by the cache.
	 */
	class Entry
	{
		/** The data returned from cache. */
		public byte[] data;

		/** ETag for cache coherence. */
		public String	etag;

		/** Date of this response as reported by the server. */
		public long		serverDate;

		/** The last modified date for the requested object. */
		public long		lastModified;

		/** TTL for this record. */
		public long		ttl;

		/** Soft TTL for this record. */
		public long		softTtl;

		/** Response headers as received from server. */
		public Map<String, String> responseHeaders = Collections.emptyMap();

		/** True if the entry is expired. */
		public boolean isExpired()
		{
			// ttl is an absolute wall-clock time in milliseconds, not a duration, so an entry with
			// ttl 0 always counts as expired.
			return this.ttl < System.currentTimeMillis();
		}

		/** True if a refresh is needed from the original data source. */
		public boolean refreshNeeded()
		{
			// softTtl is likewise an absolute time and is checked apart from ttl, so an entry can
			// need a refresh without being expired, or the reverse.
			return this.softTtl < System.currentTimeMillis();
		}
	}

	/**
	 * Retrieves an entry from the cache.
	 * 
	 * @param key
	 *            Cache key
	 * @return An {@link Entry} or null in the event of a cache miss
	 */
	public Entry get(String key);

	/**
	 * Adds or replaces an entry to the cache.
	 * 
	 * @param key
	 *            Cache key
	 * @param entry
	 *            Data and metadata for cache entry
	 */
	public void put(String key, Entry entry);

	/**
	 * Performs any potentially long-running actions needed to initialize the cache.
	 */
	public void initialize();

	/**
	 * Invalidates an entry in the cache.
	 * 
	 * @param key
	 *            Cache key
	 * @param fullExpire
	 *            True to fully expire the entry, false to soft expire
	 */
	public void invalidate(String key, boolean fullExpire);

	/**
	 * Removes an entry from the cache.
	 * 
	 * @param key
	 *            Cache key
	 */
	public void remove(String key);

	/**
	 * Empties the cache.
	 */
	public void clear();
}
