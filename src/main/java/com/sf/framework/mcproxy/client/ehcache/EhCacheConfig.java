/*
 * Holds settings for an Ehcache-based client: it adds a cache name and heap and off-heap size
 * limits to the shared memcached config, each readable only through a getter.
 */
package com.sf.framework.mcproxy.client.ehcache;

import com.sf.framework.mcproxy.client.MemcachedConfig;

public class EhCacheConfig extends MemcachedConfig {

	private String cacheName = "mcproxy";

	/** megabytes */
	private long maxBytesLocalHeap = 64;

	/** megabytes */
	private long maxBytesLocalOffHeap = 128;

	public String getCacheName() {
		return cacheName;
	}

	public long getMaxBytesLocalHeap() {
		return maxBytesLocalHeap;
	}

	public long getMaxBytesLocalOffHeap() {
		return maxBytesLocalOffHeap;
	}
}
