/*
 * Fans every write, counter and queue call out to each server index in the actives array, each
 * through RetryUtil.retry with this object as the RetryProxy, and returns only the active client's
 * result; plain reads, key listings and config lookups go to activeClient alone. selectActiveProxy
 * rebuilds actives by testing every client, keeps the current activeClient if it still passes and
 * otherwise moves to the first passing one, and sets actives to null when none pass.
 * checkActiveClient runs before each fan-out and turns a null actives into an MCProxyException
 * after one more selection. testing reruns the selection, at most once per 60 seconds, when some
 * client is missing from actives.
 */
package com.sf.framework.mcproxy.client;

import com.sf.framework.mcproxy.domain.MCProxyException;
import com.sf.framework.mcproxy.monitor.MCProxyDaemon;
import com.sf.framework.mcproxy.monitor.MCProxyMonitor;
import com.sf.framework.mcproxy.util.RetryProxy;
import com.sf.framework.mcproxy.util.RetryUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * writes to every active server, reads from the active client.
 * 
 */
class MixBothOperClient implements MCClient, RetryProxy {

	private final static Logger log = LoggerFactory.getLogger(MixBothOperClient.class);

	/**
	 * Fixed order of wrapped clients; actives holds indexes into it, and activeClient is only ever
	 * set to one of its members.
	 */
	private MCClient clients[];
	/**
	 * Indexes of the clients that passed the last test, in clients order; null means none passed.
	 */
	private int actives[];
	private MCClient activeClient;

	/**
	 * Epoch milliseconds before which testing skips reselection; it starts at 0, so the first
	 * qualifying check runs at once.
	 */
	private long nextTestTime;

	MixBothOperClient(MCClient... clients) {
		this.clients = clients;
		actives = new int[clients.length];
		// Every client starts marked active, and the first one supplies the returned results,
		// before any test has been run.
		for (int i = 0, j = actives.length; i < j; i++) {
			actives[i] = i;
		}
		activeClient = clients[0];

		MCProxyDaemon.register(this);
	}

	@Override
	public void commit() {
		this.checkActiveClient();
		// The for-each reads actives once, so if a retry replaces the array mid-loop the remaining
		// iterations still use the old list.
		for (int i : actives) {
			MCClient client = this.clients[i];
			RetryUtil.retry(this, new Callable<Boolean>() {

				@Override
				public Boolean call() throws Exception {
					client.commit();
					return null;
				}
			});
		}
	}

	@Override
	public long decr(final String key, final int timeout) {
		this.checkActiveClient();
		long rs = 0;
		for (int i : actives) {
			final MCClient client = this.clients[i];
			// Decided before the call, so the returned value comes from the client that was active
			// when the loop reached it; e.g. with actives {0,1} and clients[0] active,
			// clients[0]'s count is returned even if clients[1] reports another. If no element
			// matches, 0 is returned.
			boolean isActive = client == activeClient;
			long rs0 = RetryUtil.retry(this, new Callable<Long>() {

				@Override
				public Long call() throws Exception {
					return client .decr(key, timeout);
				}
			});
			if(isActive) {
				rs = rs0;
			}
		}
		return rs;
	}

	@Override
	public boolean delete(final String key) throws MCProxyException {
		this.checkActiveClient();
		boolean bool = false;
		for (int i : actives) {
			final MCClient client = this.clients[i];
			boolean isActive = client == activeClient;
			
			boolean rs = RetryUtil.retry(this, new Callable<Boolean>() {

				@Override
				public Boolean call() throws Exception {
					return client.delete(key);
				}
			});
			if(isActive) {
				bool = rs;
			}
		}
		return bool;
	}

	@Override
	public void delete(final Collection<String> keys) throws MCProxyException {
		this.checkActiveClient();
		for (int i : actives) {
			final MCClient client = this.clients[i];
			RetryUtil.retry(this, new Callable<Boolean>() {

				@Override
				public Boolean call() throws Exception {
					client.delete(keys);
					return null;
				}
			});
		}
	}

	@Override
	public void deleteWithNoReply(final String key) throws MCProxyException {
		this.checkActiveClient();
		for (int i : actives) {
			final MCClient client = this.clients[i];
			RetryUtil.retry(this, new Callable<Boolean>() {

				@Override
				public Boolean call() throws Exception {
					client.deleteWithNoReply(key);
					return null;
				}
			});
		}
	}

	@Override
	public boolean existKey(final String key) throws MCProxyException {

		// No checkActiveClient here, so reads go to activeClient even when actives is null; the
		// field is read each time call runs, so a switch made in between is picked up.
		boolean bool = RetryUtil.retry(this, new Callable<Boolean>() {

			@Override
			public Boolean call() throws Exception {
				return activeClient.existKey(key);
			}
		});
		return bool;
	}

	@Override
	public <T> T get(final String key) throws MCProxyException {

		return RetryUtil.retry(this, new Callable<T>() {

			@Override
			public T call() throws Exception {
				return activeClient.get(key);
			}
		});
	}

	@Override
	public <T> T get(final String key, final Callable<T> job) throws MCProxyException {

		return RetryUtil.retry(this, new Callable<T>() {

			@Override
			public T call() throws Exception {
				return activeClient.get(key, job);
			}
		});
	}

	@Override
	public <T> Map<String, T> get(final Collection<String> keyCollections) throws MCProxyException {
		return RetryUtil.retry(this, new Callable<Map<String, T>>() {

			@Override
			public Map<String, T> call() throws Exception {
				return activeClient.get(keyCollections);
			}
		});
	}

	@Override
	public <T> Map<String, T> get(final Collection<String> keyCollections, final long timeout) throws MCProxyException {
		return RetryUtil.retry(this, new Callable<Map<String, T>>() {

			@Override
			public Map<String, T> call() throws Exception {
				return activeClient.get(keyCollections, timeout);
			}
		});
	}

	@Override
	public Collection<String> getKeys() throws MCProxyException {
		return RetryUtil.retry(this, new Callable<Collection<String>>() {

			@Override
			public Collection<String> call() throws Exception {
				return activeClient.getKeys();
			}
		});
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
		// Every active client is queried, but only the active client's subscribed keys are
		// returned; the result is null if none of them is the active one.
		this.checkActiveClient();
		Collection<String> rs=null;
		for (int i : actives) {
			final MCClient client = this.clients[i];
			boolean isActive = client == activeClient;
			Collection<String> rs0 = RetryUtil.retry(this, new Callable<Collection<String>>() {

				@Override
				public Collection<String> call() throws Exception {
					return client .getSubscribeKeys();
				}
			});
			if(isActive) {
				rs =rs0;
			}
		}
		return rs;
	}

	@Override
	public long incr(final String key, final int timeout) {

		this.checkActiveClient();
		long rs = 0;
		for (int i : actives) {
			final MCClient client = this.clients[i];
			boolean isActive = client == activeClient;
			long rs0 = RetryUtil.retry(this, new Callable<Long>() {

				@Override
				public Long call() throws Exception {
					return client .incr(key, timeout);
				}
			});
			if(isActive) {
				rs = rs0;
			}
		}
		return rs;
	}

	@Override
	public String pop(final String queueName) {

		this.checkActiveClient();
		String rs=null;
		for (int i : actives) {
			final MCClient client = this.clients[i];
			boolean isActive = client == activeClient;
			String rs0 = RetryUtil.retry(this, new Callable<String>() {

				@Override
				public String call() throws Exception {
					return client .pop(queueName);
				}
			});
			if(isActive) {
				rs =rs0;
			}
		}
		return rs;
	}

	@Override
	public void push(String queueName, final String value) {

		this.checkActiveClient();
		for (int i : actives) {
			final MCClient client = this.clients[i];
			RetryUtil.retry(this, new Callable<Boolean>() {

				@Override
				public Boolean call() throws Exception {
					client.push(queueName, value);
					return null;
				}
			});
		}
	}

	@Override
	public void reconnect() {
		// Reaches every wrapped client, including ones not in actives, and goes through no retry.
		for (MCClient client : clients) {
			client.reconnect();
		}
	}

	@Override
	public boolean set(final String key, final int exp, final Serializable value) throws MCProxyException {
		this.checkActiveClient();
		boolean bool = false;
		for (int i : actives) {
			final MCClient client = this.clients[i];
			boolean isActive = client == activeClient;
			
			boolean rs = RetryUtil.retry(this, new Callable<Boolean>() {

				@Override
				public Boolean call() throws Exception {
					return client.set(key, exp, value);
				}
			});
			if(isActive) {
				bool = rs;
			}
		}
		return bool;
	}

	@Override
	public void set(final Map<String, ? extends Serializable> keyvalues, final int exp) {
		this.checkActiveClient();
		for (int i : actives) {
			final MCClient client = this.clients[i];
			RetryUtil.retry(this, new Callable<Boolean>() {

				@Override
				public Boolean call() throws Exception {
					client.set(keyvalues, exp);
					return null;
				}
			});
		}
	}

	@Override
	public void setWithNoReply(final String key, final int exp, final Serializable value) throws MCProxyException {
		this.checkActiveClient();
		for (int i : actives) {
			final MCClient client = this.clients[i];
			RetryUtil.retry(this, new Callable<Boolean>() {

				@Override
				public Boolean call() throws Exception {
					client.setWithNoReply(key, exp, value);
					return null;
				}
			});
		}
	}

	@Override
	public void shutdown() {
		for (MCClient client : clients) {
			client.shutdown();
		}
	}

	@Override
	public boolean testing() {

		// re-check failed servers at most once a minute
		if(System.currentTimeMillis()>nextTestTime && (actives == null || actives.length<clients.length)) {
			this.selectActiveProxy();
			nextTestTime = System.currentTimeMillis()+60000;
		}
		
		// The result reflects only the active client, even after a reselection in which nothing
		// passed.
		return activeClient.testing();
	}

	private void checkActiveClient() {
		// actives is null only after a selection in which no client passed; one fresh selection is
		// tried before the call fails.
		if (actives == null) {
			this.selectActiveProxy();
			if (actives == null) {
				throw new MCProxyException("no active mcproxy !");
			}
		}
	}

	@Override
	public int retryCount() {
		return this.activeClient.getMemcachedConfig().getRetryCountWhenFail();
	}

	@Override
	public boolean selectActiveProxy() {
		int length = clients.length;
		boolean switched = false;
		boolean activeStillAlive = false;
		
		ArrayList<Integer> activeList = new ArrayList<Integer>();
		for (int i = 0; i < length; i++) {
			try {
				MCClient mcClient = clients[i];
				// Called before testing so that any exception it throws also marks the client as
				// down; every exception is logged and the scan moves on to the next client.
				mcClient.getMemcachedClient();
				if (mcClient.testing()) {
					activeList.add(i);
					if (mcClient == activeClient) {
						activeStillAlive = true;
					}
				}

			} catch (Exception e) {
				log.warn("test mcproxy error", e);
			}
		}

		if (activeList.size() > 0) {
			int[] active = new int[activeList.size()];
			for (int i = 0, j =active.length; i <j; i++) {
				active[i] = activeList.get(i);
			}
			actives = active;
			// E.g. clients {A,B} with A active: if only B passes, actives becomes {1} and
			// activeClient becomes B; if both pass, A stays active.
			if (!activeStillAlive) {
				int index = actives[0];
				activeClient = clients[index];
				log.warn("switch next client: " + activeClient.getMemcachedConfig().getServers());
			}

			switched = true;
		}else {
			// With no client passing, activeClient is left as it was, and fan-out calls fail in
			// checkActiveClient until a later selection finds one.
			actives = null;
		}
		return switched;
	}

	@Override
	public void reconnectProxy() {
		this.testing();
	}
}
