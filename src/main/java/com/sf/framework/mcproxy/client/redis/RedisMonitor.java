/*
 * Adapts a RedisClientProxy to the MCProxyMonitor interface, holding the proxy passed to its
 * constructor.
 */
package com.sf.framework.mcproxy.client.redis;

import com.sf.framework.mcproxy.domain.MCStats;
import com.sf.framework.mcproxy.monitor.MCProxyMonitor;

import java.util.List;

public class RedisMonitor implements MCProxyMonitor {
	private RedisClientProxy redisProxy;

	public RedisMonitor(RedisClientProxy proxy) {
		this.redisProxy = proxy;
	}

	public List<MCStats> getStats() {
		return null;
	}
}
