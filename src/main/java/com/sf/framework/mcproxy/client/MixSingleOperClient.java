/*
 * Sends every operation to a single activeClient, wrapping each call in RetryUtil.retry with this
 * object as the RetryProxy, and keeps the other clients as standbys. selectActiveProxy moves
 * activeClient to the first client in array order that passes testing, but only when more than one
 * client exists and the current one fails. Each callable reads activeClient when it runs, so a
 * switch made through selectActiveProxy is seen by later calls. Unlike MixBothOperClient, this
 * class does not register itself with MCProxyDaemon.
 */
package com.sf.framework.mcproxy.client;

import com.sf.framework.mcproxy.domain.MCProxyException;
import com.sf.framework.mcproxy.monitor.MCProxyMonitor;
import com.sf.framework.mcproxy.util.RetryProxy;
import com.sf.framework.mcproxy.util.RetryUtil;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * read from and write to the active server only.
 *
 */
class MixSingleOperClient implements MCClient, RetryProxy {

	private final static Logger log = LoggerFactory.getLogger(MixSingleOperClient.class);

	/**
	 * Array order sets failover priority; MixClientProxy puts master before backup.
	 */
	private MCClient clients[];
	private MCClient activeClient;

	MixSingleOperClient(MCClient... clients) {
		this.clients = clients;
		// The first client starts active without a test; a failing first server is replaced only
		// once selectActiveProxy runs.
		this.activeClient = clients[0];
	}

	@Override
	public void commit() {

		// The callable returns null because commit has no result; every void operation here uses
		// the same pattern.
		RetryUtil.retry(this, new Callable<Boolean>() {

			@Override
			public Boolean call() throws Exception {
				activeClient.commit();
				return null;
			}
		});
	}

	@Override
	public long decr(final String key, final int timeout) {

		long rs = RetryUtil.retry(this, new Callable<Long>() {

			@Override
			public Long call() throws Exception {
				return activeClient.decr(key, timeout);
			}
		});
		return rs;
	}

	@Override
	public boolean delete(final String key) throws MCProxyException {
		 
		boolean rs = RetryUtil.retry(this, new Callable<Boolean>() {

			@Override
			public Boolean call() throws Exception {

				return activeClient.delete(key);
			}

		});
		return rs;
	}

	@Override
	public void delete(final Collection<String> keys) throws MCProxyException {
		 

		RetryUtil.retry(this, new Callable<Boolean>() {

			@Override
			public Boolean call() throws Exception {

				activeClient.delete(keys);
				return null;
			}
		});

	}

	@Override
	public void deleteWithNoReply(final String key) throws MCProxyException {
		 

		RetryUtil.retry(this, new Callable<Boolean>() {

			@Override
			public Boolean call() throws Exception {

				activeClient.deleteWithNoReply(key);
				return null;
			}
		});
	}

	@Override
	public boolean existKey(final String key) throws MCProxyException {
		 
		boolean rs = RetryUtil.retry(this, new Callable<Boolean>() {

			@Override
			public Boolean call() throws Exception {

				return activeClient.existKey(key);
			}

		});
		return rs;
	}

	@Override
	public <T> T get(final String key) throws MCProxyException {

		// Only the active server is read, so a value written while another client was active may
		// be missing here after a switch.
		T value = RetryUtil.retry(this, new Callable<T>() {

			@Override
			public T call() throws Exception {

				return activeClient.get(key);
			}
		});
		return value;
	}

	@Override
	public <T> T get(final String key, final Callable<T> job) throws MCProxyException {

		T value = RetryUtil.retry(this, new Callable<T>() {

			@Override
			public T call() throws Exception {

				return activeClient.get(key,job);
			}
		});
		return value;
	}

	@Override
	public <T> Map<String, T> get(final Collection<String> keyCollections) throws MCProxyException {

		Map<String, T> value = RetryUtil.retry(this, new Callable<Map<String, T>>() {

			@Override
			public Map<String, T> call() throws Exception {

				return activeClient.get(keyCollections);
			}
		});
		return value;
	}

	@Override
	public <T> Map<String, T> get(final Collection<String> keyCollections, final long timeout)
			throws MCProxyException {

		Map<String, T> value = RetryUtil.retry(this, new Callable<Map<String, T>>() {

			@Override
			public Map<String, T> call() throws Exception {

				return activeClient.get(keyCollections, timeout);
			}
		});
		return value;
	}

	@Override
	public Collection<String> getKeys() throws MCProxyException {
		 
		Collection<String> keys = RetryUtil.retry(this, new Callable<Collection<String>>() {

			@Override
			public Collection<String> call() throws Exception {

				return activeClient.getKeys();
			}

		});
		return keys;
	}

	@Override
	public Object getMemcachedClient() {
		return this.activeClient.getMemcachedClient();
	}

	@Override
	public MemcachedConfig getMemcachedConfig() {
		return this.activeClient.getMemcachedConfig();
	}

	@Override
	public MCProxyMonitor getMonitor() {
		return this.activeClient.getMonitor();
	}

	@Override
	public Collection<String> getSubscribeKeys() {
		 
		Collection<String> subscribeKeys = RetryUtil.retry(this, new Callable<Collection<String>>() {

			@Override
			public Collection<String> call() throws Exception {

				return activeClient.getSubscribeKeys();
			}

		});
		return subscribeKeys;
	}

	@Override
	public long incr(final String key, final int timeout) {

		long rs = RetryUtil.retry(this, new Callable<Long>() {

			@Override
			public Long call() throws Exception {
				return activeClient.incr(key, timeout);
			}
		});
		return rs;
	}

	@Override
	public String pop(final String queueName) {

		String rs = RetryUtil.retry(this, new Callable<String>() {

			@Override
			public String call() throws Exception {
				return activeClient.pop(queueName);
			}
		});
		return rs;
	}

	@Override
	public void push(final String queueName, final String value) {

		RetryUtil.retry(this, new Callable<Boolean>() {

			@Override
			public Boolean call() throws Exception {
				activeClient.push(queueName, value);
				return null;
			}
		});
	}

	@Override
	public void reconnect() {
		// Reconnects the standbys as well as the active client, without retry.
		for (MCClient client : clients) {
			client.reconnect();
		}

	}

	@Override
	public boolean set(final String key, final int exp, final Serializable value) throws MCProxyException {
		 
		// Writes reach only the current active server; the standbys are not updated by this class.
		boolean rs = RetryUtil.retry(this, new Callable<Boolean>() {

			@Override
			public Boolean call() throws Exception {

				return activeClient.set(key,exp,value);
			}

		});
		return rs;
	}

	@Override
	public void set(final Map<String, ? extends Serializable> keyvalues, final int exp) {
		 

		RetryUtil.retry(this, new Callable<Boolean>() {

			@Override
			public Boolean call() throws Exception {

				activeClient.set(keyvalues, exp);
				return null;
			}
		});
	}

	@Override
	public void setWithNoReply(final String key, final int exp, final Serializable value) throws MCProxyException {
		 

		RetryUtil.retry(this, new Callable<Boolean>() {

			@Override
			public Boolean call() throws Exception {

				activeClient.setWithNoReply(key,exp,value);
				return null;
			}
		});
	}

	@Override
	public void shutdown() {
		// Shuts down every client, not only the active one.
		for (MCClient client : clients) {
			client.shutdown();
		}

	}

	@Override
	public boolean testing() {
		// Reports only the active client's state; the standbys are not checked here.
		return this.activeClient.testing();
	}

	@Override
	public int retryCount() {
		// Read from the active client's config, so the count can change after a switch if the
		// clients are configured differently.
		return this.activeClient.getMemcachedConfig().getRetryCountWhenFail();
	}

	@Override
	public boolean selectActiveProxy() {
		// Returns false without scanning when there is a single client or the active one passes
		// its test.
		if (clients.length > 1 && !this.activeClient.testing()) {
			// The scan starts at index 0 and includes the current client, which is tested again;
			// e.g. with clients {A,B} and A active and failing, if A now passes it stays active
			// and true is returned, otherwise B becomes active if it passes, and if neither passes
			// activeClient is unchanged and the result is false.
			for (MCClient mcClient : clients) {
				if (mcClient.testing()) {
					activeClient = mcClient;
					log.warn("switch next client: " + activeClient.getMemcachedConfig().getServers());
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void reconnectProxy() {
		// Only tests the active client and drops the result; no switch and no reconnect happen
		// here.
		this.testing();

	}
}
