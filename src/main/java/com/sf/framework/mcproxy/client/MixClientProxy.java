/*
 * Public facade that forwards every MCClient call to one inner mixProxy built from a master and an
 * optional backup. Whenever master, backup or bothOper changes, initMixProxy discards the old
 * inner client and builds a MixBothOperClient when both-server writes are asked for and both
 * clients exist, otherwise a MixSingleOperClient with master ahead of backup.
 */
package com.sf.framework.mcproxy.client;

import com.sf.framework.mcproxy.domain.MCProxyException;
import com.sf.framework.mcproxy.monitor.MCProxyDaemon;
import com.sf.framework.mcproxy.monitor.MCProxyMonitor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class MixClientProxy implements MCClient {

	private MCClient master;
	private MCClient backup;
	private MCClient mixProxy;

	/**
	 * False by default, so writes go to one server at a time unless asked otherwise.
	 */
	private boolean bothOper = false;

	/**
	 * Leaves mixProxy null; a setter must run before any operation, or the forwarding calls throw
	 * NullPointerException.
	 */
	public MixClientProxy() {
	};

	public MixClientProxy(MCClient master, MCClient backup) {
		this.master = master;
		this.backup = backup;
		this.initMixProxy();
	}

	public MixClientProxy(MCClient master, MCClient backup, boolean bothOper) {
		this.master = master;
		this.backup = backup;
		this.bothOper = bothOper;
		this.initMixProxy();
	}

	/**
	 * set master MCProxy.
	 * 
	 * @param master
	 */
	public void setMaster(MCClient master) {
		this.master = master;
		this.initMixProxy();
	}

	/**
	 * set backup MCProxy.
	 * 
	 * @param backup
	 */
	public void setBackup(MCClient backup) {
		this.backup = backup;
		this.initMixProxy();
	}

	/**
	 * set both operator to MCProxy or not.
	 * 
	 * @param bothOper
	 */
	public void setBothOper(boolean bothOper) {
		this.bothOper = bothOper;
		this.initMixProxy();
	}

	/**
	 * Runs on every setter, so setMaster(A) then setBackup(B) first builds a single client over
	 * [A] and then one over [A, B]; only the last build stays in use.
	 */
	private void initMixProxy() {

		if (mixProxy != null) {
			// Deregisters the replaced inner client so that only the new one remains registered.
			MCProxyDaemon.deRegister(mixProxy);
		}
		deRegister(master);
		deRegister(backup);

		// Both clients are required for the both-server mode; with only one set, the
		// single-operation client is used even when bothOper is true.
		if (bothOper && master != null && backup != null) {
			this.mixProxy = new MixBothOperClient(master, backup);
		} else {
			List<MCClient> list = new ArrayList<MCClient>();
			if (master != null) {
				list.add(master);
			}
			if (backup != null) {
				list.add(backup);
			}
			// With neither client set, mixProxy stays null.
			this.mixProxy = list.isEmpty() ? null : new MixSingleOperClient(list.toArray(new MCClient[list.size()]));
		}
	}
	
	private void deRegister(MCClient client) {
		// Member clients are driven through the mix client from now on, so each one's own daemon
		// registration is dropped; clearing the flag makes later rebuilds skip clients already
		// removed. This changes the config object the member client itself holds.
		if(client!=null && client.getMemcachedConfig().isDaemon()) {
			client.getMemcachedConfig().setDaemon(false);
			MCProxyDaemon.deRegister(client);
		}
	}

	@Override
	public void commit() {
		mixProxy.commit();
	}

	@Override
	public long decr(String key, int timeout) {
		return mixProxy.decr(key, timeout);
	}

	@Override
	public boolean delete(String key) throws MCProxyException {
		return mixProxy.delete(key);
	}

	@Override
	public void delete(Collection<String> keys) throws MCProxyException {
		mixProxy.delete(keys);
	}

	@Override
	public void deleteWithNoReply(String key) throws MCProxyException {
		mixProxy.deleteWithNoReply(key);
	}

	@Override
	public boolean existKey(String key) throws MCProxyException {
		return mixProxy.existKey(key);
	}

	@Override
	public <T> T get(String key) throws MCProxyException {
		return mixProxy.get(key);
	}

	@Override
	public <T> T get(String key, Callable<T> callable) throws MCProxyException {
		return mixProxy.get(key, callable);
	}

	@Override
	public <T> Map<String, T> get(Collection<String> keys) throws MCProxyException {
		return mixProxy.get(keys);
	}

	@Override
	public <T> Map<String, T> get(Collection<String> keys, long timeout) throws MCProxyException {
		return mixProxy.get(keys, timeout);
	}

	@Override
	public Collection<String> getKeys() throws MCProxyException {
		return mixProxy.getKeys();
	}

	@Override
	public Object getMemcachedClient() {
		return mixProxy.getMemcachedClient();
	}

	@Override
	public MemcachedConfig getMemcachedConfig() {
		return mixProxy.getMemcachedConfig();
	}

	@Override
	public MCProxyMonitor getMonitor() {
		return mixProxy.getMonitor();
	}

	@Override
	public Collection<String> getSubscribeKeys() {
		return mixProxy.getSubscribeKeys();
	}

	@Override
	public long incr(String key, int timeout) {
		return mixProxy.incr(key, timeout);
	}

	@Override
	public String pop(String queueName) {
		return mixProxy.pop(queueName);
	}

	@Override
	public void push(String queueName, String value) {
		mixProxy.push(queueName, value);
	}

	@Override
	public void reconnect() {
		mixProxy.reconnect();
	}

	@Override
	public boolean set(String key, int exp, Serializable value) throws MCProxyException {
		return mixProxy.set(key, exp, value);
	}

	@Override
	public void set(Map<String, ? extends Serializable> keyvalues, int exp) {
		mixProxy.set(keyvalues, exp);
	}

	@Override
	public void setWithNoReply(String key, int exp, Serializable value) throws MCProxyException {
		mixProxy.setWithNoReply(key, exp, value);
	}

	@Override
	public void shutdown() {
		mixProxy.shutdown();
	}

	@Override
	public boolean testing() {
		return mixProxy.testing();
	}
}
