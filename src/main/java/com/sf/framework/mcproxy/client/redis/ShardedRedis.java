/*
 * Spreads Redis operations across several servers by key. initRedis parses the space-separated
 * servers setting, builds one pool per server and registers that pool under as many consecutive
 * integer slots as its weight. Each single-key call hashes the key to a slot, borrows a connection
 * from that slot's pool and returns it in a finally block, while batch calls first group their
 * keys by slot. Whole-cluster calls copy the pools into a HashSet so that each pool is visited
 * once. The setters must run before initRedis, and initRedis must run before any other call.
 */
package com.sf.framework.mcproxy.client.redis;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class ShardedRedis implements IRedis {
	/**
	 * Maps a slot number to a pool; a server with weight w occupies w consecutive slots, all
	 * holding the same pool instance.
	 */
	private Map<Integer,IRedisPool> redisPool;
	/**
	 * Number of slots, which is the sum of all weights; keyHash reduces key hashes modulo this
	 * value.
	 */
	private int totalWeight;
	/************ config **************/
	private String servers;
	private int dbindex;
	private int batchSize = 0;
	private int timeout = 2000;
	private boolean encodeValue = true;
	private String publishChannel;
	private String subscribeChannel;
	/**
	 * Above 1, initRedis builds a RedisPool of this size per server; otherwise it builds a
	 * RedisPoolSingle.
	 */
	private int poolSize = 10;

	public void initRedis(){
		IRedisPool redisInstance;
		// Reset here so that calling initRedis again rebuilds the slot table from slot 0.
		totalWeight = 0;
		redisPool = new HashMap<Integer,IRedisPool>();
		List<String[]> servers = this.parseServers();
		for(String[] server:servers){
			String host = server[0];
			// Each entry needs three colon-separated parts, host:port:weight; a missing part
			// throws ArrayIndexOutOfBoundsException and a non-numeric port or weight throws
			// NumberFormatException.
			int port = Integer.parseInt(server[1]);
			int weight = Integer.parseInt(server[2]);
			redisInstance = null;
			if(poolSize>1){
				redisInstance = new RedisPool(poolSize, host, port, dbindex, timeout, encodeValue, batchSize,
						publishChannel, subscribeChannel);
			}else{
				redisInstance = new RedisPoolSingle(host, port, dbindex, timeout, encodeValue, batchSize,
						publishChannel, subscribeChannel);
			}
			// Example: servers "h1:6379:2 h2:6379:1" gives slots 0 and 1 to the h1 pool and slot 2
			// to the h2 pool, so totalWeight is 3 and h1 gets about two thirds of the keys. A
			// weight of 0 puts its pool in no slot.
			for(int i=0;i<weight;i++){
				redisPool.put(totalWeight,redisInstance);
				totalWeight++;
			}
		}
	}

	public void setServers(String servers) {
		this.servers = servers;
	}

	public void setDbindex(int dbindex) {
		this.dbindex = dbindex;
	}

	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setEncodeValue(boolean encodeValue) {
		this.encodeValue = encodeValue;
	}

	public void setPublishChannel(String publishChannel) {
		this.publishChannel = publishChannel;
	}

	public void setSubscribeChannel(String subscribeChannel) {
		this.subscribeChannel = subscribeChannel;
	}

	public void setPoolSize(int poolSize) {
		this.poolSize = poolSize;
	}

	/**
	 * Splits on single spaces and skips the empty pieces that repeated spaces leave; each kept
	 * piece is then split on colons.
	 */
	private List<String[]> parseServers(){
		List<String[]> result = new ArrayList<String[]>();
		String[] servers = this.servers.split(" ");
		for(String server:servers){
			server = server.trim();
			if(server.length()>0){
				result.add(server.split(":"));
			}
		}
		return result;
	}

	public void close() {
		// A pool appears once per slot in the map, so the set limits closeAll to one call per
		// pool.
		Set<IRedisPool> hs = new HashSet<IRedisPool>();
		hs.addAll(redisPool.values());
		for(IRedisPool pool:hs){
			pool.closeAll();
		}
	}
	
	public void commit(){
		Set<IRedisPool> hs = new HashSet<IRedisPool>();
		hs.addAll(redisPool.values());
		for(IRedisPool pool:hs){
			pool.commitAll();
		}
	}
	
	/**
	 * Pattern shared by the single-key methods: borrow a connection from the key's pool and return
	 * it in finally, even if the call throws.
	 */
	public Serializable get(String key) {
		IRedisPool pool = this.getRedisPoolByKey(key);
		IRedis redis = pool.getRedis();
		try{
			return redis.get(key);
		}finally{
			pool.putRedis(redis);
		}
	}

	public Map<String, Serializable> get(Collection<String> keys) {
		Map<String, Serializable> data = new HashMap<String, Serializable>(keys.size());
		// Batches are formed per slot, not per pool, so a server with weight 2 can receive two
		// separate requests in one call.
		Map<Integer, List<String>> groups = this.sortKeys(keys);

		for (Entry<Integer, List<String>> group : groups.entrySet()) {
			Collection<String> key = group.getValue();

			IRedisPool pool = redisPool.get(group.getKey());
			IRedis redis = pool.getRedis();
			try {
				Map<String, Serializable> d = redis.get(key);

				// Later groups cannot overwrite earlier results, since each key falls into exactly
				// one group.
				data.putAll(d);
			} finally {
				pool.putRedis(redis);
			}
		}

		return data;
	}

	public boolean existKey(String key) {
		IRedisPool pool = this.getRedisPoolByKey(key);
		IRedis redis = pool.getRedis();
		try{
			return redis.existKey(key);
		}finally{
			pool.putRedis(redis);
		}
	}

	public Collection<String> keys() {
		Collection<String> result = new ArrayList<String>();
		
		// Keys from each distinct pool are appended to one list, in the order the set iterates the
		// pools.
		Set<IRedisPool> pools = new HashSet<IRedisPool>(redisPool.values());
		for(IRedisPool pool :pools){
			IRedis redis = pool.getRedis();
			try{
				result.addAll(redis.keys());
			}finally{
				pool.putRedis(redis);
			}			
		}
		return result;
	}

	public void remove(String key) {
		IRedisPool pool = this.getRedisPoolByKey(key);
		IRedis redis = pool.getRedis();
		try{
			redis.remove(key);
		}finally{
			pool.putRedis(redis);
		}
	}

	public void remove(Collection<String> keys) {
		Map<Integer, List<String>> groups = this.sortKeys(keys);
		
		for(Entry<Integer, List<String>> group:groups.entrySet()){
			Collection<String> key = group.getValue();

			IRedisPool pool = redisPool.get(group.getKey());
			IRedis redis = pool.getRedis();
			try{
				redis.remove(key);
			}finally{
				pool.putRedis(redis);
			}
		}
	}

	public void set(String key, Serializable value, int ttl) {
		IRedisPool pool = this.getRedisPoolByKey(key);
		IRedis redis = pool.getRedis();
		try{
			redis.set(key, value, ttl);
		}finally{
			pool.putRedis(redis);
		}
	}

	public void set(Map<String, ? extends Serializable> data, int ttl) {
		Map<Integer, List<String>> groups = this.sortKeys(data.keySet());
		
		for(Entry<Integer, List<String>> group:groups.entrySet()){
			Collection<String> keys = group.getValue();
			Map<String, Serializable> d = new HashMap<String, Serializable>(keys.size());
			for(String key : keys){
				// Values are copied by key from data into a per-slot map, so each slot gets one
				// batched set call.
				d.put(key, data.get(key));
			}
			
			IRedisPool pool = redisPool.get(group.getKey());
			IRedis redis = pool.getRedis();
			try{
				redis.set(d, ttl);
			}finally{
				pool.putRedis(redis);
			}
		}
	}
	
	private IRedisPool getRedisPoolByKey(String key){
		int hash = this.keyHash(key);
		return redisPool.get(hash);		
	}
	
	/**
	 * Maps a key to a slot in 0..totalWeight-1. Negative hash codes are made positive, but
	 * Math.abs(Integer.MIN_VALUE) stays negative, so that one case becomes 0. Example: hash -7
	 * with totalWeight 3 gives 7 % 3 = 1. The modulo throws ArithmeticException while totalWeight
	 * is 0.
	 */
	private int keyHash(String key){
		int hash = key.hashCode();
		if(hash<0){
			hash = Math.abs(hash);
			if(hash<0){
				hash = 0;
			}
		}
		hash = hash % totalWeight;
		return hash;
	}
	
	private Map<Integer, List<String>> sortKeys(Collection<String> keys){
		Map<Integer, List<String>> groups = new HashMap<Integer, List<String>>();
		for(String key : keys){
			int hash = this.keyHash(key);

			List<String> group = groups.get(hash);
			if(group == null){
				// Initial capacity is half the total key count, which is only a sizing guess.
				group = new ArrayList<String> (keys.size()/2);
				groups.put(hash, group);
			}
			group.add(key);
		}
		return groups;
	}

	public boolean testRedis() {
		boolean success = true;
		Set<IRedisPool> hs = new HashSet<IRedisPool>();
		hs.addAll(redisPool.values());
		for(IRedisPool pool:hs){
			// Because && short-circuits, once one pool fails, later pools are not tested and the
			// result stays false.
			success = success&&pool.testRedis();
		}
		return success;
	}

	public void reconnect() {
		Set<IRedisPool> hs = new HashSet<IRedisPool>();
		hs.addAll(redisPool.values());
		for(IRedisPool pool:hs){
			pool.reconnect();
		}
	}

	public Collection<String> getSubscribeKeys() {
		// Returns null when no pool reports keys. Otherwise the first non-empty collection is
		// reused, and keys from later pools are added into it.
		Collection<String> keys = null;
		Set<IRedisPool> hs = new HashSet<IRedisPool>();
		hs.addAll(redisPool.values());
		for(IRedisPool pool:hs){
			Collection<String> k = pool.getSubscribeKeys();
			if(k!=null&&k.size()>0){
				if(keys==null){
					keys = k;
				}else{
					keys.addAll(k);
				}
			}
		}
		return keys;
	}

	public int ttl(String key) {
		IRedisPool pool = this.getRedisPoolByKey(key);
		IRedis redis = pool.getRedis();
		try{
			return redis.ttl(key);
		}finally{
			pool.putRedis(redis);
		}
	}

	public void setTtl(String key, int ttl) {
		IRedisPool pool = this.getRedisPoolByKey(key);
		IRedis redis = pool.getRedis();
		try{
			redis.setTtl(key, ttl);
		}finally{
			pool.putRedis(redis);
		}		
	}

	public String pop(String key) {
		IRedisPool pool = this.getRedisPoolByKey(key);
		IRedis redis = pool.getRedis();
		try{
			return redis.pop(key);
		}finally{
			pool.putRedis(redis);
		}
	}

	public void push(String key, String value) {
		IRedisPool pool = this.getRedisPoolByKey(key);
		IRedis redis = pool.getRedis();
		try{
			redis.push(key, value);
		}finally{
			pool.putRedis(redis);
		}
	}

	public void sadd(String key, String value) {
		IRedisPool pool = this.getRedisPoolByKey(key);
		IRedis redis = pool.getRedis();
		try{
			redis.sadd(key, value);
		}finally{
			pool.putRedis(redis);
		}
	}
	
	public void srem(String key, String value) {
		IRedisPool pool = this.getRedisPoolByKey(key);
		IRedis redis = pool.getRedis();
		try{
			redis.srem(key, value);
		}finally{
			pool.putRedis(redis);
		}
	}

	public Set<String> smembers(String key) {
		IRedisPool pool = this.getRedisPoolByKey(key);
		IRedis redis = pool.getRedis();
		try{
			return redis.smembers(key);
		}finally{
			pool.putRedis(redis);
		}
	}

	/**
	 * exp is passed unchanged to the connection for the key's slot.
	 */
	public long incr(String key, int exp) {
		IRedisPool pool = this.getRedisPoolByKey(key);
		IRedis redis = pool.getRedis();
		try{
			return redis.incr(key, exp);
		}finally{
			pool.putRedis(redis);
		}
	}

	public long decr(String key, int exp) {
		IRedisPool pool = this.getRedisPoolByKey(key);
		IRedis redis = pool.getRedis();
		try{
			return redis.decr(key, exp);
		}finally{
			pool.putRedis(redis);
		}
	}
}
