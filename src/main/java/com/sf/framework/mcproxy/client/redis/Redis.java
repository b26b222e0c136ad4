/*
 * Sends every write straight to the connection.
 */
package com.sf.framework.mcproxy.client.redis;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

import redis.clients.jedis.Pipeline;
import redis.clients.util.SafeEncoder;

public class Redis extends BaseRedis {

	public Redis(String host, int port, int db, int timeout, boolean encodeValue, String publishChannel,
			String subscribeChannel) {
		super(host, port, db, timeout, encodeValue, publishChannel, subscribeChannel);
	}

	@Override
	public void set(String key, Serializable value, int exp) {
		byte[] v = encode(value);
		byte[] k = SafeEncoder.encode(key);
		// SET and EXPIRE are two separate commands, so for a moment the key exists without a TTL.
		// publishKey runs only after both have been sent.
		jedis.set(k, v);
		if (exp > 0) {
			jedis.expire(k, exp);
		}
		this.publishKey(key);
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
		// MSET has no expiry option, so a positive exp is applied afterwards with one EXPIRE per
		// key in a single pipeline.
		jedis.mset(kvArr);
		Pipeline pipeline = null;
		if (exp > 0) {
			pipeline = jedis.pipelined();
			// keys sit at the even positions of kvArr
			i = 0;
			for (byte[] k : kvArr) {
				i = (i == 0 ? 1 : 0);
				if (i == 0) {
					continue;
				}
				pipeline.expire(k, exp);
			}
			pipeline.sync();
		}
		if (publishChannel != null) {
			// The publish step reuses the pipeline from the expiry step when there was one.
			// Otherwise it opens a new pipeline and syncs it separately.
			if (pipeline == null) {
				pipeline = jedis.pipelined();
			}
			for (String key : values.keySet()) {
				pipeline.publish(publishChannel, key);
			}
			pipeline.sync();
		}
	}

	@Override
	public void remove(String key) {
		byte[] k = SafeEncoder.encode(key);
		jedis.del(new byte[][] { k });
	}

	@Override
	public void remove(Collection<String> keys) {
		if (keys == null || keys.size() <= 0) {
			return;
		}
		byte[][] kArr = this.encodeKeys(keys);
		jedis.del(kArr);
	}

}
