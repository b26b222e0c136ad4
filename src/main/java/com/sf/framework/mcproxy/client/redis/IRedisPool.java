/*
 * A pool that hands out and takes back IRedis connections.
 */
package com.sf.framework.mcproxy.client.redis;

import java.util.Collection;

interface IRedisPool {

	IRedis getRedis();

	void putRedis(IRedis redis);

	void closeAll();

	void commitAll();

	boolean testRedis();

	void reconnect();

	Collection<String> getSubscribeKeys();

}
