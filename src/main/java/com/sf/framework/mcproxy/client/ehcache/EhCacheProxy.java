/*
 * Serves the MCClient cache interface from a local in-process Ehcache instead of a remote server.
 * The constructor first writes the license file, and then the first cache call builds a
 * CacheManager that holds a single named cache, with size limits taken from EhCacheConfig. Every
 * operation reaches the store through getCache(), which creates it lazily and only once.
 * shutdown() clears both fields, so the next call builds a fresh manager. Queue, counter, monitor
 * and subscription calls do not touch the cache at all.
 */
package com.sf.framework.mcproxy.client.ehcache;

import com.sf.framework.mcproxy.client.MCClient;
import com.sf.framework.mcproxy.client.MemcachedConfig;
import com.sf.framework.mcproxy.domain.MCProxyException;
import com.sf.framework.mcproxy.monitor.MCProxyMonitor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.MemoryUnit;

public class EhCacheProxy implements MCClient {

	/**
	 * Holds the cache name, the heap and off-heap limits in megabytes, and the default expiry used
	 * by the loading get.
	 */
	private EhCacheConfig config = new EhCacheConfig();

	private CacheManager cacheManager;

	/**
	 * This is volatile so that the unlocked null check in getCache() sees a cache that another
	 * thread has fully published.
	 */
	private volatile Cache cache;

	public EhCacheProxy() {
		License.export();
	}

	@Override
	public boolean delete(String key) throws MCProxyException {
		return getCache().remove(key);
	}

	@Override
	public void delete(Collection<String> keys) throws MCProxyException {
		getCache().removeAll(keys);
	}

	@Override
	public void deleteWithNoReply(String key) throws MCProxyException {
		this.delete(key);
	}

	@Override
	public boolean existKey(String key) throws MCProxyException {
		return getCache().isKeyInCache(key);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T get(String key) throws MCProxyException {
		Element e = getCache().get(key);
		return (T) (e == null ? null : e.getObjectValue());
	}

	/**
	 * This is a read-through lookup: on a miss, the loader's result is stored with the configured
	 * expiry and then returned. The value must be Serializable, or the cast throws
	 * ClassCastException.
	 */
	@Override
	public <T> T get(String key, Callable<T> callable) throws MCProxyException {
		T value = this.get(key);
		if (value == null) {
			try {
				value = callable.call();
			} catch (Exception e) {
				throw new MCProxyException(e);
			}
			this.set(key, this.config.getExp(), (Serializable) value);
		}
		return value;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> Map<String, T> get(Collection<String> keys) throws MCProxyException {
		// getAll can return entries with null Elements for keys that are absent, so those entries
		// are dropped and missing keys are simply left out of the result.
		Map<Object, Element> map = getCache().getAll(keys);
		Map<String, T> result = new HashMap<>();
		if (map != null) {
			for (Map.Entry<Object, Element> entry : map.entrySet()) {
				String key = entry.getKey().toString();
				Element e = entry.getValue();
				if (e != null) {
					result.put(key, (T) e.getObjectValue());
				}
			}
		}
		return result;
	}

	@Override
	public <T> Map<String, T> get(Collection<String> keys, long timeout) throws MCProxyException {
		return this.get(keys);
	}

	@Override
	public Collection<String> getKeys() throws MCProxyException {
		return getCache().getKeys();
	}

	@Override
	public Object getMemcachedClient() {
		// This returns the raw field, so it is null before the first cache call and again after
		// shutdown().
		return this.cache;
	}

	@Override
	public MemcachedConfig getMemcachedConfig() {
		return this.config;
	}

	@Override
	public MCProxyMonitor getMonitor() {
		return null;
	}

	@Override
	public Collection<String> getSubscribeKeys() {
		return null;
	}

	@Override
	public long incr(String key, int exp) {
		return 0;
	}

	@Override
	public long decr(String key, int exp) {
		return 0;
	}

	@Override
	public String pop(String queueName) {
		return null;
	}

	@Override
	public void push(String queueName, String value) {

	}

	@Override
	public void reconnect() {
	}

	@Override
	public void commit() {

	}

	/**
	 * Expiry is set per element in seconds. When exp is 0 or less, the cache-wide TTL of
	 * Integer.MAX_VALUE applies, so the entry in practice never expires.
	 */
	@Override
	public boolean set(String key, int exp, Serializable v) throws MCProxyException {
		Element e = new Element(key, v);
		if (exp > 0) {
			e.setTimeToLive(exp);
		}
		getCache().put(e);
		return true;
	}

	@Override
	public void set(Map<String, ? extends Serializable> values, int exp) {
		Collection<Element> es = new ArrayList<>();
		for (Map.Entry<String, ? extends Serializable> entry : values.entrySet()) {
			Element e = new Element(entry.getKey(), entry.getValue());
			if (exp > 0) {
				e.setTimeToLive(exp);
			}
			es.add(e);
		}
		getCache().putAll(es);
	}

	@Override
	public void setWithNoReply(String key, int exp, Serializable v) throws MCProxyException {
		this.set(key, exp, v);
	}

	@Override
	public void shutdown() {
		// Both fields are cleared before the manager shuts down, so a getCache() running
		// concurrently either sees the old cache or rebuilds a new one. It never sees a
		// half-cleared state.
		synchronized (this) {
			if (cacheManager != null) {
				CacheManager cm = cacheManager;
				cacheManager = null;
				cache = null;
				cm.shutdown();
			}
		}
	}

	@Override
	public boolean testing() {
		return true;
	}

	/**
	 * This uses double-checked locking. Only the first caller takes the lock and builds the
	 * manager, and getCacheManager() is reached only while holding that lock.
	 */
	private Cache getCache() {
		if (cache == null) {
			synchronized (this) {
				if (cache == null) {
					cache = getCacheManager().getCache(this.config.getCacheName());
				}
			}
		}
		return cache;
	}

	private CacheManager getCacheManager() {
		if (cacheManager == null) {
			Configuration configuration = new Configuration();
			// Cache-wide TTL and TTI are set to Integer.MAX_VALUE, so only the per-element TTL
			// from set() removes entries.
			configuration.updateCheck(true).monitoring(Configuration.Monitoring.AUTODETECT)
					.addCache(new CacheConfiguration().name(this.config.getCacheName())
							.maxBytesLocalHeap(this.config.getMaxBytesLocalHeap(), MemoryUnit.MEGABYTES)
							.maxBytesLocalOffHeap(this.config.getMaxBytesLocalOffHeap(), MemoryUnit.MEGABYTES)
							.timeToLiveSeconds(Integer.MAX_VALUE).timeToIdleSeconds(Integer.MAX_VALUE));
			cacheManager = net.sf.ehcache.CacheManager.create(configuration);
		}
		return cacheManager;
	}
}
