package com.sf.framework.mcproxy;

/**
 * Names the underlying memcached client library to choose from.
 */
public enum MemcachedClientType {

	/**
	 * memcached client spymemcached.
	 */
	spymemcached,

	/**
	 * memcached client xmemcached.
	 */
	xmemcached;
}
