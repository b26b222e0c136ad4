/*
 * Adapts the MCClient cache interface to Redis by forwarding each call to one IRedis instance that
 * is built lazily from this proxy's fields. The first call that needs Redis copies servers, db
 * index, batch size, timeout, encoding, pool size and channels into a new ShardedRedis and
 * initialises it. When enabled, that same call registers this proxy with MCProxyDaemon and
 * RedisOperationMonitor. Configuration setters must therefore run before first use, because later
 * changes do not reach the built instance. With operation monitoring on, single gets, batch gets
 * and single sets report counts and byte sizes to the monitor, and shutdown closes the instance
 * and unregisters the proxy.
 */
package com.sf.framework.mcproxy.client.redis;

import com.sf.framework.mcproxy.client.MCClient;
import com.sf.framework.mcproxy.client.MemcachedConfig;
import com.sf.framework.mcproxy.domain.MCProxyException;
import com.sf.framework.mcproxy.monitor.MCProxyDaemon;
import com.sf.framework.mcproxy.monitor.MCProxyMonitor;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedisClientProxy implements MCClient {
	private final static Logger log = LoggerFactory
			.getLogger(RedisClientProxy.class);
	/**
	 * Redis cluster servers desc, like ip:port,ip:port.
	 */
	private String servers;
	/**
	 * Default db index which will be use.
	 */
	private int dbindex;
	/**
	 * Number of keys of each data set access to redis.
	 */
	private int batchSize = 0;
	/**
	 * Redis connect timeout.
	 */
	private int timeout = 2000;
	/**
	 * Whether values are encoded when stored.
	 */
	private boolean encodeValue = true;

	private int poolSize = 10;

	private String publishChannel;
	private String subscribeChannel;
	private IRedis redis;
	/**
	 * Must be set before first use, because registration with RedisOperationMonitor happens only
	 * when the Redis instance is built, and monitored calls rely on that registration.
	 */
	private boolean operationMonitored = false;

	/**
	 * If enable the monitor thread.
	 */
	private boolean daemon = true;

	/**
	 * Double-checked lazy creation under this proxy's lock: the field is assigned only after
	 * initRedis returns, so later calls skip locking; null or empty channels are left unset on the
	 * ShardedRedis.
	 */
	private IRedis getRedis() {
		if (redis == null) {
			synchronized (this) {
				if (redis == null) {
					ShardedRedis sRedis = new ShardedRedis();
					sRedis.setServers(servers);
					sRedis.setDbindex(dbindex);
					sRedis.setBatchSize(batchSize);
					sRedis.setTimeout(timeout);
					sRedis.setEncodeValue(encodeValue);
					sRedis.setPoolSize(poolSize);
					if (publishChannel != null && publishChannel.length() > 0) {
						sRedis.setPublishChannel(publishChannel);
					}
					if (subscribeChannel != null
							&& subscribeChannel.length() > 0) {
						sRedis.setSubscribeChannel(subscribeChannel);
					}
					sRedis.initRedis();
					redis = sRedis;
					if (daemon) {
						MCProxyDaemon.register(this);
					}
					if (operationMonitored) {
						RedisOperationMonitor.getInstance().register(this);
					}
				}
			}
		}
		return redis;
	}

	@Override
	public boolean delete(String key) throws MCProxyException {
		getRedis().remove(key);
		return true;
	}

	@Override
	public void delete(Collection<String> keys) throws MCProxyException {

		getRedis().remove(keys);
	}

	@Override
	public void deleteWithNoReply(String key) throws MCProxyException {
		delete(key);
	}

	@SuppressWarnings("unchecked")
	public <T> T get(String key) throws MCProxyException {
		// Only byte[] values add to the monitored size; other Serializable values and misses count
		// as zero bytes but still count as one GET.
		Serializable value = getRedis().get(key);
		if (operationMonitored) {
			int size = 0;
			if (value instanceof byte[]) {
				size = ((byte[]) value).length;
			}
			RedisOperationMonitor.getInstance().op(this,OperationType.GET, 1, size);
		}
		return (T) value;
	}

	@Override
	public <T> T get(String key, Callable<T> job) throws MCProxyException {
		return get(key);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> Map<String, T> get(Collection<String> keys)
			throws MCProxyException {
		// The result holds only the entries the batch get returned, cast unchecked to T, so a type
		// mismatch surfaces where the caller uses a value.
		Map<String, Serializable> r = getRedis().get(keys);
		Map<String, T> result = new HashMap<String, T>(keys.size());
		for (Map.Entry<String, Serializable> entry : r.entrySet()) {
			result.put(entry.getKey(), (T) entry.getValue());
		}
		if (operationMonitored) {
			int size = 0;
			for (Serializable value : r.values()) {
				if (value instanceof byte[]) {
					size += ((byte[]) value).length;
				}
			}
			// Times counts requested keys, not hits: for three keys where two byte[] values of 10
			// and 20 bytes come back, BATCHGET records 3 times and 30 bytes.
			RedisOperationMonitor.getInstance().op(this,OperationType.BATCHGET, keys.size(), size);
		}
		return result;
	}

	@Override
	public <T> Map<String, T> get(Collection<String> keys, long time)
			throws MCProxyException {
		return get(keys);
	}

	@Override
	public boolean existKey(String key) throws MCProxyException {
		return getRedis().existKey(key);
	}

	@Override
	public Collection<String> getKeys() throws MCProxyException {
		return getRedis().keys();
	}

	@Override
	public Object getMemcachedClient() {
		return getRedis();
	}

	/**
	 * No use this now.
	 */
	@Override
	public MemcachedConfig getMemcachedConfig() {
		return null;
	}

	/**
	 * No use this now.
	 */
	@Override
	public MCProxyMonitor getMonitor() {
		return null;
	}

	@Override
	public boolean set(String key, int exp, Serializable value)
			throws MCProxyException {
		// IRedis takes the value before the expiry; true is returned once set does not throw.
		getRedis().set(key, value, exp);
		if (operationMonitored) {
			int size = 0;
			if (value instanceof byte[]) {
				size = ((byte[]) value).length;
			}
			RedisOperationMonitor.getInstance().op(this,OperationType.SET, 1, size);
		}
		return true;
	}

	@Override
	public void set(Map<String, ? extends Serializable> keyvalues, int exp) {
		getRedis().set(keyvalues, exp);
	}

	@Override
	public void setWithNoReply(String key, int time, Serializable value)
			throws MCProxyException {
		set(key, time, value);
	}

	@Override
	public void shutdown() {
		// If nothing was built yet, getRedis builds and registers an instance just to close it;
		// clearing the field first makes a later call build a fresh one.
		IRedis r = getRedis();
		redis = null;
		r.close();
		if (daemon) {
			MCProxyDaemon.deRegister(this);
		}
		if (operationMonitored) {
			RedisOperationMonitor.getInstance().deRegister(this);
		}
	}

	public void commit() {
		getRedis().commit();
	}

	public void reconnect() {
		getRedis().reconnect();
	}

	public void setServers(String servers) {
		this.servers = servers;
	}

	/**
	 * @param dbindex
	 *            the dbindex to set
	 */
	public void setDbindex(int dbindex) {
		this.dbindex = dbindex;
	}

	/**
	 * @param batchSize
	 *            the batchSize to set
	 */
	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}

	/**
	 * @param timeout
	 *            the timeout to set
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * @param encodeValue
	 *            the encodeValue to set
	 */
	public void setEncodeValue(boolean encodeValue) {
		this.encodeValue = encodeValue;
	}

	public void setPoolSize(int poolSize) {
		this.poolSize = poolSize;
	}

	public void setPublishChannel(String publishChannel) {
		this.publishChannel = publishChannel;
	}

	public void setSubscribeChannel(String subscribeChannel) {
		this.subscribeChannel = subscribeChannel;
	}

	public boolean testing() {
		boolean ok = false;
		int n = 0;
		// At most three attempts, with n at 0, 1 and 2 on the passing checks; only an exception
		// triggers the 2-second pause, while a false result retries at once.
		while (n++ < 3 && !ok) {
			try {
				ok = getRedis().testRedis();
			} catch (Exception e) {
				log.error("test redis error", e);
				sleepTime(2000);
			}
		}
		return ok;
	}

	private void sleepTime(long time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			log.warn("sleep time error: " + time, e);
		}
	}

	public Collection<String> getSubscribeKeys() {
		return getRedis().getSubscribeKeys();
	}

	public int ttl(String key) {
		return getRedis().ttl(key);
	}

	public void setTtl(String key, int time) {
		getRedis().setTtl(key, time);
	}
	
	public int getDbindex(){
		return this.dbindex;
	}
	
	public void setOperationMonitored(boolean monitored){
		this.operationMonitored = monitored;
	}
	public String pop(String key) {
		return getRedis().pop(key);
	}

	public void push(String key, String value) {
		getRedis().push(key, value);
	}

	public void sadd(String key, String value) {
		getRedis().sadd(key, value);
	}

	public void srem(String key, String value) {
		getRedis().srem(key, value);
	}

	public Set<String> smembers(String key) {
		return getRedis().smembers(key);
	}

	public long incr(String key, int exp) {
		return getRedis().incr(key, exp);
	}

	public long decr(String key, int exp) {
		return getRedis().decr(key, exp);
	}
	
	/**
	 * This needs to be set before the client is first used; registration happens on first use.
	 * @param daemon
	 */
	public void setDaemon(boolean daemon) {
		this.daemon = daemon;
	}

	@Override
	public String toString() {
		return String.format("servers:%s, db:%d", servers,dbindex);
	}
	
}
