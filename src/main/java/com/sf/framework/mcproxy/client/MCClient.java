package com.sf.framework.mcproxy.client;

import com.sf.framework.mcproxy.domain.MCProxyException;
import com.sf.framework.mcproxy.monitor.MCProxyMonitor;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Common cache operations. MixClientProxy, MixBothOperClient and MixSingleOperClient implement it
 * by delegating to other MCClient instances. The generic get methods take their type from the
 * caller's assignment, so the cast is unchecked. A stored value of another type fails with
 * ClassCastException where it is assigned, not inside get. The mix clients call testing() to
 * decide which servers are live. They read the retry count from
 * getMemcachedConfig().getRetryCountWhenFail(). In the mix clients, getMemcachedClient,
 * getMemcachedConfig and getMonitor report only the currently active delegate. Calling them again
 * after a switch can return a different object.
 */
public interface MCClient {

	/**
	 * save object to memcached.
	 * 
	 * @param key
	 * @param exp
	 *            expire second; zero for not expire.
	 * @param value
	 * @return
	 * @throws MCProxyException
	 */
	boolean set(String key, int exp, Serializable value) throws MCProxyException;

	/**
	 * batch save data to memcached, used together with the commit method.
	 * 
	 * @param keyvalues
	 * @param exp
	 *            expire second; zero for not expire.
	 */
	void set(Map<String, ? extends Serializable> keyvalues, int exp);

	/**
	 * save object to memcached without reply.
	 * 
	 * @param key
	 * @param exp
	 *            expire second; zero for not expire.
	 * @param value
	 * @throws MCProxyException
	 */
	void setWithNoReply(String key, int exp, Serializable value) throws MCProxyException;

	/**
	 * retrieve data from memcached. the return type is specified by your
	 * receiver type. such as follow:
	 * 
	 * String mtime = mcClient.get(key + "_mtime");
	 * 
	 * @param key
	 * @return
	 * @throws MCProxyException
	 */
	<T> T get(String key) throws MCProxyException;

	/**
	 * retrieve data by specified key from memcached. when the result is null,
	 * the call back method will be executed.
	 * 
	 * @param key
	 * @param job
	 *            when the data is null, this method will be call.
	 * @return
	 * @throws MCProxyException
	 */
	<T> T get(String key, Callable<T> job) throws MCProxyException;

	/**
	 * batch retrieve data from memcached. the return data is a Map, and map key
	 * is the key, map value the object. such as follow:
	 * 
	 * Map<String,Object> datas = mcClient.get(Arrays.asList("k1","k2","k3"));
	 * 
	 * @param keyCollections
	 * @return
	 * @throws MCProxyException
	 */
	<T> Map<String, T> get(Collection<String> keyCollections) throws MCProxyException;

	/**
	 * batch retrieve data from memcached. the return data is a Map, and map key
	 * is the key, map value the object. such as follow:
	 * 
	 * Map<String,Object> datas = mcClient.get(Arrays.asList("k1","k2","k3"));
	 * 
	 * @param keyCollections
	 * @param timeout
	 *            time millisecond.
	 * @return
	 * @throws MCProxyException
	 */
	<T> Map<String, T> get(Collection<String> keyCollections, long timeout) throws MCProxyException;

	/**
	 * delete object by specified key.
	 * 
	 * @param key
	 * @return
	 * @throws MCProxyException
	 */
	boolean delete(String key) throws MCProxyException;

	/**
	 * delete multiple object by specified key.
	 * 
	 * @param keys
	 * @throws MCProxyException
	 */
	void delete(Collection<String> keys) throws MCProxyException;

	/**
	 * delete object by specified key without reply.
	 * 
	 * @param key
	 * @throws MCProxyException
	 */
	void deleteWithNoReply(String key) throws MCProxyException;

	/**
	 * exist the key in memcached?
	 * 
	 * @param key
	 * @return
	 * @throws MCProxyException
	 */
	boolean existKey(String key) throws MCProxyException;

	/**
	 * return keys.
	 * 
	 * @return keys
	 * @throws MCProxyException
	 */
	Collection<String> getKeys() throws MCProxyException;

	/**
	 * return inner memcached client.
	 * 
	 * @return
	 */
	Object getMemcachedClient();

	/**
	 * return current memcached configuration.
	 * 
	 * @return
	 */
	MemcachedConfig getMemcachedConfig();

	/**
	 * return current monitor.
	 * 
	 * @return
	 */
	MCProxyMonitor getMonitor();

	/**
	 * shutdown memcached client. please call this method when your application is
	 * destroy.
	 */
	void shutdown();

	/**
	 * commit batch saved data.
	 */
	void commit();

	/**
	 * reconnect to memcached.
	 */
	void reconnect();

	/**
	 * return current subscribed keys.
	 * 
	 * @return
	 */
	Collection<String> getSubscribeKeys();
	
	/**
	 * server is ok?
	 * @return
	 */
	boolean testing();
	
	/**
	 * push string value to a queue.
	 * @param queueName
	 * @param value
	 */
	void push(String queueName,String value);
	
	/**
	 * pop string value from a queue.
	 * @param queueName
	 * @return
	 * @see MemcachedConfig#setExp(Integer)
	 * @see MemcachedConfig#setHeartBeatKey(String)
	 */
	String pop(String queueName);

	/**
	 * increment a count.
	 * @param key
	 * @param timeout
	 * @return
	 */
	long incr(String key, int timeout);
	
	/**
	 * decrement a count.
	 * @param key
	 * @param timeout
	 * @return
	 */
	long decr(String key, int timeout);
	
}
