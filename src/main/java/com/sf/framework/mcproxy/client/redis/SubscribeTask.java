/*
 * Runs a background thread that subscribes to one Redis channel and queues each message it
 * receives; callers later drain the queue with getSubscribeKeys. run restarts doRun after any
 * exception, with a one-second pause. doRun opens a fresh Jedis connection each time a
 * subscription ends.
 */
package com.sf.framework.mcproxy.client.redis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ArrayBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;

public class SubscribeTask extends Thread{
	private static Logger log = LoggerFactory.getLogger(SubscribeTask.class);	
	protected Jedis jedis;	
	private String host;
	private int port;
	private int db;
	private int timeout;
	protected String subscribeChannel;
	private final ArrayBlockingQueue<String> subscribeKeys;

	public SubscribeTask(String host, int port, int db, int timeout, String subscribeChannel){
		super("SubscribeTask_" + subscribeChannel);
		this.host = host;
		this.port = port;
		this.db = db;
		this.timeout = timeout;
		this.subscribeChannel = subscribeChannel;
		// Bounded queue: add throws IllegalStateException once 5000000 messages are pending.
		this.subscribeKeys = new ArrayBlockingQueue<String>(5000000);
	}

	@Override
	public void run() {
		while(true){
			try{
				this.doRun();
			}catch(Exception e){
				log.error(this.getName(), e);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	private void doRun() {
		while(true){
			// The previous connection is closed before a new one is opened, so each resubscribe
			// uses a fresh connection.
			if (this.jedis != null) {
				this.jedis.close();
			}
			this.jedis = new Jedis(host, port, timeout);
			jedis.select(db);
			JedisPubSub jedisPubSub = new JedisPubSub() {

				@Override
				public void onMessage(String channel, String message) {
					subscribeKeys.add(message);
				}

				@SuppressWarnings("unused")
				@Override
				public void onPMessage(String pattern, String channel, String message) {

				}

				@SuppressWarnings("unused")
				@Override
				public void onPSubscribe(String pattern, int subscribedChannels) {

				}

				@SuppressWarnings("unused")
				@Override
				public void onPUnsubscribe(String pattern, int subscribedChannels) {

				}

				@SuppressWarnings("unused")
				@Override
				public void onSubscribe(String channel, int subscribedChannels) {

				}

				@SuppressWarnings("unused")
				@Override
				public void onUnsubscribe(String channel, int subscribedChannels) {

				}

			};

			// subscribe blocks this thread until the subscription ends; the loop then reconnects
			// and subscribes again.
			jedis.subscribe(jedisPubSub, subscribeChannel);
	
		}
	}

	public Collection<String> getSubscribeKeys() {
		Collection<String> keys = new ArrayList<String>();
		// drainTo removes every message queued at that moment, so each message is returned by only
		// one call.
		this.subscribeKeys.drainTo(keys);
		return keys;
	}
}
