/*
 * Pool of exactly one connection held in an AtomicReference: borrowing swaps the reference to null
 * and returning sets it back. Each whole-pool operation borrows that connection, acts on it and
 * returns it in a finally block.
 */
package com.sf.framework.mcproxy.client.redis;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicReference;

class RedisPoolSingle implements IRedisPool {
	private AtomicReference<IRedis> redisRef;

	public RedisPoolSingle(String host, int port, int dbindex,
			int timeout, boolean encodeValue, int batchSize,
			String publishChannel, String subscribeChannel) {
		IRedis redis = createRedis(host, port, dbindex, timeout,
				encodeValue, batchSize, publishChannel, subscribeChannel);
		redisRef = new AtomicReference<IRedis>(redis);

	}

	private IRedis createRedis(String host, int port, int dbindex,
			int timeout, boolean encodeValue, int batchSize,
			String publishChannel, String subscribeChannel) {
		// Here any batch size above zero selects PipeRedis, so a batch size of 1 already
		// pipelines.
		if (batchSize > 0) {
			return new PipeRedis(host, port, dbindex, timeout,
					encodeValue, batchSize, publishChannel, subscribeChannel);
		} else {
			return new Redis(host, port, dbindex, timeout, encodeValue,
					publishChannel, subscribeChannel);
		}
	}

	@Override
	public IRedis getRedis() {
		// While another caller holds the connection the reference is null; this retries every 500
		// ms and ignores interrupts.
		IRedis redis = redisRef.getAndSet(null);
		while (redis == null) {
			try {
				Thread.sleep(500);
			} catch (Exception e) {
			}
			redis = redisRef.getAndSet(null);
		}
		return redis;
	}

	@Override
	public void putRedis(IRedis redis) {
		if (redis != null) {
			redisRef.set(redis);
		}

	}

	@Override
	public void closeAll() {
		IRedis redis = getRedis();
		if (redis != null) {
			try {
				redis.close();
			} finally {
				putRedis(redis);
			}
		}
	}

	@Override
	public void commitAll() {
		IRedis redis = getRedis();
		if (redis != null) {
			try {
				redis.commit();
			} finally {
				putRedis(redis);
			}
		}
	}

	@Override
	public boolean testRedis() {
		boolean rtn = true;
		IRedis redis = getRedis();
		if (redis != null) {
			try {
				rtn = redis.testRedis();
			} finally {
				putRedis(redis);
			}
		}
		return rtn;
	}

	@Override
	public void reconnect() {
		IRedis redis = getRedis();
		if (redis != null) {
			try {
				redis.reconnect();
			} finally {
				putRedis(redis);
			}
		}
	}

	@Override
	public Collection<String> getSubscribeKeys() {
		IRedis redis = getRedis();
		if (redis != null) {
			try {
				// The connection is returned in finally even though the keys are returned from
				// inside the try.
				return redis.getSubscribeKeys();
			} finally {
				putRedis(redis);
			}
		}
		return null;
	}

}
