/*
 * Keeps a fixed set of poolSize Redis connections in a bounded blocking queue, handing one out per
 * getRedis and taking it back through putRedis. Whole-pool operations take connections off the
 * queue, act on each and put them all back in a finally block, so an exception from one connection
 * loses none.
 */
package com.sf.framework.mcproxy.client.redis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

class RedisPool implements IRedisPool {
	private ArrayBlockingQueue<IRedis> pool;
	private int poolSize;

	public RedisPool(int poolSize, String host, int port, int dbindex,
			int timeout, boolean encodeValue, int batchSize, String publishChannel,
			String subscribeChannel) {
		this.poolSize = poolSize;
		pool = new ArrayBlockingQueue<IRedis>(poolSize);
		for (int i = 0; i < poolSize; i++) {
			IRedis redis = createRedis(host, port, dbindex, timeout,
					encodeValue, batchSize, publishChannel, subscribeChannel);
			pool.add(redis);
		}
	}

	private IRedis createRedis(String host, int port, int dbindex,
			int timeout, boolean encodeValue, int batchSize,
			String publishChannel, String subscribeChannel) {
		// Pipelined connections only for a batch size above one: 100 gives PipeRedis, while 0 or 1
		// gives Redis.
		if (batchSize > 1) {
			return new PipeRedis(host, port, dbindex, timeout,
					encodeValue, batchSize, publishChannel, subscribeChannel);
		} else {
			return new Redis(host, port, dbindex, timeout, encodeValue,
					publishChannel, subscribeChannel);
		}
	}

	public IRedis getRedis() {
		IRedis redis = null;
		while (redis == null) {
			try {
				// Blocks until a connection is returned; an interrupt is printed and the wait
				// starts again.
				redis = pool.take();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return redis;
	}

	public void putRedis(IRedis redis) {
		// add throws if the queue is already full, so each borrowed connection must be returned
		// exactly once.
		pool.add(redis);
	}

	public void closeAll() {
		Collection<IRedis> c = this.getAllRedis();
		try {
			for (IRedis redis : c) {
				redis.close();
			}
		} finally {
			for (IRedis redis : c) {
				pool.add(redis);
			}
		}
	}

	public void commitAll() {
		Collection<IRedis> c = this.getAllRedis();
		try {
			for (IRedis redis : c) {
				redis.commit();
			}
		} finally {
			for (IRedis redis : c) {
				pool.add(redis);
			}
		}
	}

	public boolean testRedis() {
		boolean rtn = true;
		List<IRedis> list = new ArrayList<IRedis>();
		try {
			// poll takes only idle connections, so connections currently borrowed are neither
			// tested nor reconnected.
			for (IRedis redis = pool.poll(); redis != null; redis = pool.poll()) {
				list.add(redis);
			}
			for (IRedis redis : list) {
				// Short-circuits: after the first false, later connections are not tested.
				rtn = (rtn && redis.testRedis());
			}
		} finally {
			for (IRedis redis : list) {
				pool.add(redis);
			}
		}
		return rtn;
	}

	public void reconnect() {
		List<IRedis> list = new ArrayList<IRedis>();
		try {
			for (IRedis redis = pool.poll(); redis != null; redis = pool.poll()) {
				list.add(redis);
			}
			for (IRedis redis : list) {
				redis.reconnect();
			}
		} finally {
			for (IRedis redis : list) {
				pool.add(redis);
			}
		}
	}

	public Collection<String> getSubscribeKeys() {
		Collection<String> keys = null;
		Collection<IRedis> c = this.getAllRedis();
		try {
			for (IRedis redis : c) {
				Collection<String> collection = redis.getSubscribeKeys();
				if (collection != null && collection.size() > 0) {
					if (keys == null) {
						// The first non-empty collection becomes the result and later ones are
						// added into it; the result is null when no connection has keys.
						keys = collection;
					} else {
						keys.addAll(collection);
					}
				}
			}
		} finally {
			for (IRedis redis : c) {
				pool.add(redis);
			}
		}
		return keys;
	}

	/**
	 * Waits until all poolSize connections are idle; synchronized so two whole-pool operations
	 * cannot each hold part of the pool and wait on each other forever.
	 */
	private synchronized Collection<IRedis> getAllRedis() {
		Collection<IRedis> c = new ArrayList<IRedis>();
		int num = this.poolSize;
		while (num > 0) {
			try {
				c.add(pool.take());
				num--;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return c;
	}
}
