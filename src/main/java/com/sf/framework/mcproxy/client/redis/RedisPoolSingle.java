package com.sf.framework.mcproxy.client.redis;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicReference;

class RedisPoolSingle implements IRedisPool {
	private AtomicReference<IRedis> redisRef;

	public RedisPoolSingle(String servers, int dbindex, int batchSize,
			int timeout, boolean encodeValue, int pipeSize,
			String publishChannel, String subscribeChannel) {
		IRedis redis = createRedis(servers, dbindex, batchSize, timeout,
				encodeValue, pipeSize, publishChannel, subscribeChannel);
		redisRef = new AtomicReference<IRedis>(redis);

	}

	private IRedis createRedis(String servers, int dbindex, int batchSize,
			int timeout, boolean encodeValue, int pipeSize,
			String publishChannel, String subscribeChannel) {
		if (pipeSize > 0) {
			return new PipeRedis(servers, dbindex, batchSize, timeout,
					encodeValue, pipeSize, publishChannel, subscribeChannel);
		} else {
			return new Redis(servers, dbindex, batchSize, timeout, encodeValue,
					publishChannel, subscribeChannel);
		}
	}

	@Override
	public IRedis getRedis() {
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
				return redis.getSubscribeKeys();
			} finally {
				putRedis(redis);
			}
		}
		return null;
	}

}
