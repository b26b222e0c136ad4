/*
 * Holds the shared Redis behaviour behind IRedis on a single Jedis connection, selecting the
 * database on every connect. Subclasses supply set and remove, either sending them at once or
 * queuing them in a pipeline. Reads and list, set and counter calls call commit() first so that
 * queued writes reach the server before they run. Values are stored as Java-serialized bytes
 * unless encodeValue is false. At most one SubscribeTask is started per host, port, database and
 * channel across all instances.
 */
package com.sf.framework.mcproxy.client.redis;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.Jedis;
import redis.clients.util.SafeEncoder;

abstract class BaseRedis implements IRedis {

	protected Jedis jedis;

	protected boolean encodeValue;

	private String host;

	private int port;

	private int db;

	private int timeout;

	protected String publishChannel;

	protected String subscribeChannel;

	private SubscribeTask subscribeTask;

	/**
	 * Static, so the subscription check covers every instance in the class loader. Each entry has
	 * the form host:port:db:channel.
	 */
	private static Set<String> subscribeChannels = new HashSet<String>();

	public static void main(String[] args) throws Exception {
		Jedis jedis = new Jedis(System.getProperty("redis.host", "10.0.44.141"), 6379);
		jedis.select(1);
		jedis.sadd("key1", "test1");
		jedis.sadd("key1", "test1");
		jedis.sadd("key1", "test2");
		jedis.sadd("key1", "test3");
		jedis.expire("key1", 1);
		Set<String> set = jedis.smembers("key1");
		System.out.println(set);
		jedis.srem("key1", "test1");
		set = jedis.smembers("key1");
		System.out.println(set);
		set = jedis.smembers("key2");
		System.out.println(set);
	}

	public BaseRedis(String host, int port, int db, int timeout, boolean encodeValue, String publishChannel,
			String subscribeChannel) {
		this.host = host;
		this.port = port;
		this.db = db;
		this.timeout = timeout;
		this.encodeValue = encodeValue;
		this.publishChannel = publishChannel;
		this.subscribeChannel = subscribeChannel;
		this.jedis = new Jedis(host, port, timeout);
		this.jedis.select(db);

		// For example, two instances built for the same host, port, db 1 and channel share the
		// key, so only the first one starts a SubscribeTask. The second one returns null from
		// getSubscribeKeys().
		if (subscribeChannel != null) {
			String key = host + ":" + port + ":" + db + ":" + subscribeChannel;
			if (!subscribeChannels.contains(key)) {
				synchronized (subscribeChannels) {
					if (!subscribeChannels.contains(key)) {
						subscribeTask = new SubscribeTask(host, port, db, timeout, subscribeChannel);
						subscribeTask.start();
						subscribeChannels.add(key);
					}
				}
			}
		}
	}

	@Override
	public Serializable get(String key) {
		byte[] k = SafeEncoder.encode(key);
		byte[] data = jedis.get(k);
		return data == null ? null : decode(data);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Serializable> get(Collection<String> keys) {
		// A null or empty collection returns null rather than an empty map.
		if (keys == null || keys.size() == 0) {
			return null;
		}
		List<String> ks = null;
		// A List is used as it is, because the position of each reply is mapped back through
		// ks.get(index).
		if (keys instanceof List) {
			ks = (List<String>) keys;
		} else {
			ks = new ArrayList<String>(keys);
		}
		byte[][] kArr = this.encodeKeys(ks);
		List<byte[]> datas = jedis.mget(kArr);
		Map<String, Serializable> map = new HashMap<String, Serializable>(keys.size());
		int index = 0;
		// MGET replies in request order. Both a missing key and an empty byte array are stored as
		// a null value, so every requested key appears in the map.
		for (byte[] data : datas) {
			if (data == null || data.length <= 0) {
				map.put(ks.get(index++), null);
			} else {
				map.put(ks.get(index++), decode(data));
			}
		}
		return map;
	}

	@Override
	public boolean existKey(String key) {
		// commit() runs first so that writes still queued in a pipeline are counted when checking
		// for the key.
		commit();
		byte[] k = SafeEncoder.encode(key);
		return jedis.exists(k);
	}

	@Override
	public Collection<String> keys() {
		return jedis.keys("*");
	}

	@Override
	public void close() {
		if (jedis != null) {
			try {
				// The inner catch swallows a failed QUIT, so disconnect() still closes the socket.
				try {
					jedis.quit();
				} catch (Exception e) {
				}
				jedis.disconnect();
			} catch (Exception e) {
			}
		}
	}

	protected void open() {
		Jedis jedis = new Jedis(host, port, timeout);
		jedis.select(db);
		this.jedis = jedis;
	}

	@Override
	public void reconnect() {
		this.close();
		this.open();
	}

	@Override
	public void commit() {
	}

	/**
	 * Returns false whenever the ping fails, even if reconnecting then succeeds. The caller only
	 * sees true on the next successful ping.
	 */
	@Override
	public boolean testRedis() {
		boolean ok = false;
		try {
			try {
				jedis.ping();
				ok = true;
			} catch (Exception e) {
				close();
				open();
			}
		} catch (Exception e) {
		}
		return ok;
	}

	protected byte[] encode(Serializable value) {
		// Only byte arrays bypass serialization when encodeValue is false. Any other value is
		// still written with ObjectOutputStream.
		if (!encodeValue && value instanceof byte[]) {
			return (byte[]) value;
		}
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			ObjectOutputStream ros = new ObjectOutputStream(os);
			ros.writeObject(value);
			ros.close();
			os.close();
			return os.toByteArray();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	protected Serializable decode(byte[] data) {
		// With encodeValue false the stored bytes come back unchanged, so a non-byte[] value that
		// was serialized on write is returned as those bytes.
		if (!encodeValue) {
			return data;
		}
		try {
			ByteArrayInputStream is = new ByteArrayInputStream(data);
			ObjectInputStream ris = new ObjectInputStream(is);
			Serializable v = (Serializable) ris.readObject();
			ris.close();
			is.close();
			return v;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	protected byte[][] encodeKeys(Collection<String> keys) {
		byte[][] kArr = new byte[keys.size()][];
		int i = 0;
		for (String key : keys) {
			kArr[i++] = SafeEncoder.encode(key);
		}
		return kArr;
	}

	@Override
	public Collection<String> getSubscribeKeys() {
		return this.subscribeTask == null ? null : this.subscribeTask.getSubscribeKeys();
	}

	protected void publishKey(String key) {
		if (publishChannel != null) {
			jedis.publish(publishChannel, key);
		}
	}

	@Override
	public int ttl(String key) {
		commit();
		return jedis.ttl(key).intValue();
	}

	@Override
	public void setTtl(String key, int ttl) {
		commit();
		jedis.expire(key, ttl);
	}

	@Override
	public String pop(String key) {
		commit();
		return jedis.rpop(key);
	}

	@Override
	public void push(String key, String value) {
		commit();
		jedis.lpush(key, value);
	}

	@Override
	public void sadd(String key, String field) {
		commit();
		jedis.sadd(key, field);
	}

	@Override
	public void srem(String key, String field) {
		commit();
		jedis.srem(key, field);
	}

	@Override
	public Set<String> smembers(String key) {
		commit();
		return jedis.smembers(key);
	}

	@Override
	public long incr(String key, int exp) {
		commit();
		long res = jedis.incr(key);
		// The TTL is reset on each call when exp is positive, so the counter's expiry slides
		// forward with every update.
		if (exp > 0) {
			setTtl(key, exp);
		}
		return res;
	}

	@Override
	public long decr(String key, int exp) {
		commit();
		long res = jedis.decr(key);
		if (exp > 0) {
			setTtl(key, exp);
		}
		return res;
	}

}
