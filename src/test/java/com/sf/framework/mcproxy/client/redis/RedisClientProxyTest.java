/*
 * Tests RedisClientProxy against two live Redis servers, 6379 and 6380, used as shards. Each test
 * flushes its own db index first, so size checks start from zero and tests do not see each other's
 * keys. The flushed Jedis connections read the servers directly to check where writes landed.
 * RedistributeRedisData and BaseRedis are run through their main methods.
 */
package com.sf.framework.mcproxy.client.redis;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import redis.clients.jedis.Jedis;

public class RedisClientProxyTest {

	/**
	 * space-separated entries, each a host, a port and a third field.
	 */
	static final String SHARDS = "127.0.0.1:6379:1 127.0.0.1:6380:1";

	/** a connection to one server's db, emptied. */
	static Jedis flushed(int port, int db) {
		Jedis jedis = new Jedis("127.0.0.1", port);
		jedis.select(db);
		jedis.flushDB();
		return jedis;
	}

	static RedisClientProxy proxy(String servers, int db, int poolSize) {
		RedisClientProxy proxy = new RedisClientProxy();
		proxy.setServers(servers);
		proxy.setDbindex(db);
		proxy.setPoolSize(poolSize);
		return proxy;
	}

	@Test
	public void shardedOperations() {
		Jedis a = flushed(6379, 2), b = flushed(6380, 2);
		RedisClientProxy proxy = proxy(SHARDS, 2, 2);
		for (int i = 0; i < 20; i++) {
			// only k0 gets a 60 s expiry, so its ttl lies in (0, 60] and k1's ttl is -1, Redis's
			// answer for a key without expiry.
			proxy.set("k" + i, i == 0 ? 60 : 0, "v" + i);
		}
		assertEquals("v3", proxy.get("k3"));
		Map<String, String> bulk = proxy.get(Arrays.asList("k1", "k2", "none"));
		assertEquals("v2", bulk.get("k2"));
		assertNull(bulk.get("none"));
		// getKeys gathers keys from both shards, and both servers hold some of the 20 keys.
		assertEquals(20, new HashSet<>(proxy.getKeys()).size());
		assertTrue(a.dbSize() > 0 && b.dbSize() > 0);
		assertTrue(proxy.ttl("k0") > 0 && proxy.ttl("k0") <= 60);
		assertEquals(-1, proxy.ttl("k1"));

		proxy.push("queue", "first");
		proxy.push("queue", "second");
		// two pushes then one pop give back the first item, so the queue is first in, first out.
		assertEquals("first", proxy.pop("queue"));
		proxy.sadd("set", "x");
		proxy.sadd("set", "y");
		proxy.srem("set", "x");
		assertEquals(new HashSet<>(Arrays.asList("y")), proxy.smembers("set"));
		// unlike the memcached proxies, a missing Redis counter starts at 1, going 1, 2, then 1 on
		// decr.
		assertEquals(1, proxy.incr("count", 60));
		assertEquals(2, proxy.incr("count", 60));
		assertEquals(1, proxy.decr("count", 60));
		assertEquals(1, proxy.incr("forever", 0));
		assertEquals(2, proxy.incr("forever", 0));

		assertTrue(proxy.existKey("k3"));
		proxy.delete("k3");
		proxy.delete(Arrays.asList("k4", "k5"));
		assertFalse(proxy.existKey("k3") || proxy.existKey("k4") || proxy.existKey("k5"));
		proxy.shutdown();
	}

	@Test
	public void pipelinedWritesLandOnCommit() {
		Jedis a = flushed(6379, 3), b = flushed(6380, 3);
		RedisClientProxy proxy = proxy(SHARDS, 3, 2);
		// batchSize 10 exceeds the four writes, so nothing reaches either server until commit.
		proxy.setBatchSize(10);
		for (int i = 0; i < 4; i++) {
			proxy.set("p" + i, 0, "v" + i);
		}
		assertEquals(0, a.dbSize() + b.dbSize());
		proxy.commit();
		assertEquals(4, a.dbSize() + b.dbSize());
		assertEquals("v1", proxy.get("p1"));
		proxy.shutdown();

		// with a single shard and the same batch size, existKey already sees the write without any
		// commit.
		RedisClientProxy single = proxy("127.0.0.1:6379:1", 3, 1);
		single.setBatchSize(10);
		single.set("own", 0, "v");
		assertTrue(single.existKey("own"));
		single.shutdown();
	}

	@Test(timeout = 30000)
	public void publishedKeysReachTheSubscriber() throws Exception {
		Jedis a = flushed(6379, 4), b = flushed(6380, 4);
		RedisClientProxy proxy = proxy(SHARDS, 4, 2);
		proxy.setPublishChannel("mcproxy-keys");
		proxy.setSubscribeChannel("mcproxy-keys");
		// any call comes first; the loop then waits until both servers report a subscriber on the
		// channel, so no published key is missed.
		proxy.existKey("start");
		while (a.pubsubNumSub("mcproxy-keys").get("mcproxy-keys").equals("0")
				|| b.pubsubNumSub("mcproxy-keys").get("mcproxy-keys").equals("0")) {
			Thread.sleep(50);
		}
		Set<String> expected = new HashSet<>(), received = new HashSet<>();
		for (int i = 0; i < 10; i++) {
			expected.add("s" + i);
			proxy.set("s" + i, 0, i);
		}
		// polls up to 100 times at 50 ms, about 5 s, adding each batch of keys since
		// getSubscribeKeys may return null.
		for (int i = 0; i < 100 && !received.equals(expected); i++) {
			Thread.sleep(50);
			Collection<String> keys = proxy.getSubscribeKeys();
			if (keys != null) {
				received.addAll(keys);
			}
		}
		assertEquals(expected, received);
	}

	@Test
	public void monitoredByteValues() {
		flushed(6379, 5);
		flushed(6380, 5);
		RedisClientProxy proxy = proxy(SHARDS, 5, 2);
		// with encodeValue off, byte arrays are stored raw and come back as byte[].
		proxy.setEncodeValue(false);
		proxy.setOperationMonitored(true);
		proxy.set("m1", 0, "one".getBytes());
		proxy.set("m2", 0, "two".getBytes());
		assertArrayEquals("one".getBytes(), (byte[]) proxy.get("m1"));
		assertNull(proxy.get("none"));
		Map<String, byte[]> bulk = proxy.get(Arrays.asList("m1", "m2"));
		assertArrayEquals("two".getBytes(), bulk.get("m2"));
		proxy.shutdown();

		// a second proxy with default encoding round-trips a String.
		RedisClientProxy encoding = proxy(SHARDS, 5, 2);
		encoding.setOperationMonitored(true);
		encoding.set("e1", 0, "one");
		assertEquals("one", encoding.get("e1"));
		assertEquals("one", encoding.get(Arrays.asList("e1")).get("e1"));
		encoding.shutdown();
	}

	@Test(timeout = 30000)
	public void redistributeCopiesEveryKeyWithItsTtl() {
		Jedis src = flushed(6379, 7), des = flushed(6380, 7);
		for (int i = 0; i < 300; i++) {
			src.set(("r" + i).getBytes(), new byte[] { (byte) i, 0 });
		}
		// r0 gets a 600 s ttl and a list key is added; afterwards the destination holds exactly
		// 300 keys, so the list is not copied, while byte values and ttls are.
		src.expire("r0", 600);
		src.rpush("a list", "is no string");
		RedistributeRedisData.main(new String[] { "127.0.0.1:6379:1", "127.0.0.1:6380:1", "7", "2" });
		assertEquals(300, (long) des.dbSize());
		assertArrayEquals(new byte[] { (byte) 200, 0 }, des.get("r200".getBytes()));
		assertTrue(des.ttl("r0") > 590);
		assertEquals(-1, (long) des.ttl("r1"));
	}

	@Test
	public void baseRedisDemoPrintsTheSet() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// BaseRedis reads the redis.host property, which is cleared after the run.
		System.setProperty("redis.host", "127.0.0.1");
		try {
			System.setOut(new PrintStream(printed, true));
			BaseRedis.main(new String[0]);
		} finally {
			System.setOut(out);
			System.clearProperty("redis.host");
		}
		// expected output: the first line holds test1 and test3, the second holds test2 without
		// test1, the third is an empty list.
		String[] lines = printed.toString().split("\n");
		assertTrue(lines[0], lines[0].contains("test1") && lines[0].contains("test3"));
		assertTrue(lines[1], !lines[1].contains("test1") && lines[1].contains("test2"));
		assertEquals("[]", lines[2]);
	}
}
