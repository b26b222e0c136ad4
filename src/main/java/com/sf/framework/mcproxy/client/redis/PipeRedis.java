/*
 * Sends writes through a Jedis pipeline and syncs them in batches. Before any read, it flushes
 * what is queued.
 */
package com.sf.framework.mcproxy.client.redis;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

import redis.clients.jedis.Pipeline;
import redis.clients.util.SafeEncoder;

public class PipeRedis extends BaseRedis {

	/**
	 * This initializer runs after the BaseRedis constructor has opened jedis, so the connection
	 * already exists here.
	 */
	private Pipeline pipeline = jedis.pipelined();

	private int batchSize;

	private int count;

	public PipeRedis(String host, int port, int db, int timeout, boolean encodeValue, int batchSize,
			String publishChannel, String subscribeChannel) {
		super(host, port, db, timeout, encodeValue, publishChannel, subscribeChannel);
		this.batchSize = batchSize;
		this.count = 0;
	}

	@Override
	public void remove(String key) {
		byte[] k = SafeEncoder.encode(key);
		pipeline.del(new byte[][] { k });
		this.checkSync(1);
	}

	@Override
	public void remove(Collection<String> keys) {
		if (keys == null || keys.size() <= 0) {
			return;
		}
		byte[][] kArr = this.encodeKeys(keys);
		pipeline.del(kArr);
		this.checkSync(keys.size());
	}

	@Override
	public void set(String key, Serializable value, int exp) {
		byte[] v = encode(value);
		byte[] k = SafeEncoder.encode(key);
		pipeline.set(k, v);
		if (exp > 0) {
			pipeline.expire(k, exp);
		}
		if (publishChannel != null) {
			pipeline.publish(publishChannel, key);
		}
		this.checkSync(1);
	}

	@Override
	public void set(Map<String, ? extends Serializable> values, int exp) {
		if (values == null || values.size() == 0) {
			return;
		}
		byte[][] kvArr = new byte[values.size() * 2][];
		int i = 0;
		for (Map.Entry<String, ? extends Serializable> entry : values.entrySet()) {
			kvArr[i++] = SafeEncoder.encode(entry.getKey());
			kvArr[i++] = encode(entry.getValue());
		}
		pipeline.mset(kvArr);
		// Keys sit at the even positions of kvArr. i toggles to 1 for each key and to 0 for each
		// value, so for [k1,v1,k2,v2] only k1 and k2 get EXPIRE.
		if (exp > 0) {
			// keys sit at the even positions of kvArr
			i = 0;
			for (byte[] k : kvArr) {
				i = (i == 0 ? 1 : 0);
				if (i == 0) {
					continue;
				}
				pipeline.expire(k, exp);
			}
		}
		if (publishChannel != null) {
			for (String key : values.keySet()) {
				pipeline.publish(publishChannel, key);
			}
		}
		this.checkSync(values.size());
	}

	@Override
	public Serializable get(String key) {
		commit();
		return super.get(key);
	}

	@Override
	public Map<String, Serializable> get(Collection<String> keys) {
		commit();
		return super.get(keys);
	}

	@Override
	public Collection<String> keys() {
		commit();
		return super.keys();
	}

	/**
	 * count adds up keys, not commands. With batchSize 100, the write that takes the total to 101
	 * triggers sync() and resets count to 0.
	 */
	private void checkSync(int size) {
		count += size;
		if (count > batchSize) {
			pipeline.sync();
			count = 0;
		}
	}

	@Override
	public synchronized void commit() {
		if (count > 0) {
			pipeline.sync();
			count = 0;
		}
	}

	@Override
	public void close() {
		this.pipeline = null;
		super.close();
	}

	@Override
	protected void open() {
		super.open();
		this.pipeline = jedis.pipelined();
	}

	@Override
	public boolean testRedis() {
		boolean ok = true;
		// The ping is sent only when nothing is queued, and otherwise the result is reported as
		// true. The close() and open() that super.testRedis calls are this class's overrides, so a
		// reconnect also rebuilds the pipeline.
		if (count == 0) {
			ok = super.testRedis();
			if (this.pipeline == null) {
				this.close();
				this.open();
			}
		}
		return ok;
	}

}
