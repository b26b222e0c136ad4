/*
 * Defines the Redis operations the cache clients use. These cover values, batches, key listing,
 * TTLs, lists, sets and counters, along with connection checks and commit(), which flushes any
 * writes that are still queued.
 */
package com.sf.framework.mcproxy.client.redis;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

public interface IRedis {

	/**
	 * A positive exp sets the expiry in seconds, and a value of zero or less sets none.
	 */
	void set(String key, Serializable value, int exp);

	void set(Map<String, ? extends Serializable> values, int exp);

	Serializable get(String key);

	Map<String, Serializable> get(Collection<String> keys);

	void remove(String key);

	void remove(Collection<String> key);

	boolean existKey(String key);

	Collection<String> keys();

	Collection<String> getSubscribeKeys();

	void close();

	void commit();

	boolean testRedis();

	void reconnect();

	int ttl(String key);

	void setTtl(String key, int ttl);

	void push(String key, String value);

	String pop(String key);

	void sadd(String key, String field);

	void srem(String key, String field);

	Set<String> smembers(String key);

	long incr(String key, int exp);

	long decr(String key, int exp);

}
