/*
 * Command-line tool that copies every key of the chosen Redis databases from one server list to
 * another. For each database it loads the source keys into a shared queue and starts threadCnt
 * copy threads that drain it. It prints progress every second until all threads finish.
 */
package com.sf.framework.mcproxy.client.redis;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class RedistributeRedisData {
	private String srcServers = null;
	private String desServers = null;
	private Integer[] dbs = null;
	private int threadCnt = 2;

	public RedistributeRedisData(String srcServers, String desServers,
			Integer[] dbs, int threadCnt) {
		super();
		this.srcServers = srcServers;
		this.desServers = desServers;
		this.dbs = dbs;
		this.threadCnt = threadCnt;
	}

	public static void main(String[] args) {
		// Expects exactly four arguments, with the db list written like 0,2-4 and a thread count
		// such as 8.
		if (args.length != 4) {
			System.out.println("usage: srcServers desServers dbs threadCnt");
			return;
		}
		String srcServers = args[0];
		String desServers = args[1];
		Integer[] dbs = RedistributeRedisData.parseDb(args[2]);
		int threadCnt = Integer.valueOf(args[3]);
		new RedistributeRedisData(srcServers, desServers, dbs, threadCnt)
				.redistributeData();
	}

	public void redistributeData() {
		System.out.println("Distribute begin!");
		for (Integer db : dbs) {
			redistributeData(db);
		}
		System.out.println("Distribute done!");

	}

	private void redistributeData(final Integer db) {
		long beginTime = System.currentTimeMillis();
		final RedisClientProxy srcClient = new RedisClientProxy();
		srcClient.setBatchSize(100);
		srcClient.setDbindex(db);
		srcClient.setEncodeValue(false);
		// One connection per copy thread plus one spare; batch size 100 and encoding off on both
		// sides.
		srcClient.setPoolSize(threadCnt + 1);
		srcClient.setServers(srcServers);
		final RedisClientProxy desClient = new RedisClientProxy();
		desClient.setBatchSize(100);
		desClient.setDbindex(db);
		desClient.setEncodeValue(false);
		desClient.setPoolSize(threadCnt + 1);
		desClient.setServers(desServers);
		final ConcurrentLinkedQueue<String> keys = new ConcurrentLinkedQueue<String>(
				srcClient.getKeys());
		if (keys.size() == 0) {
			System.out.println(String.format("db[%d] no data!", db));
			return;
		}
		final int size = keys.size();
		final AtomicInteger doneThreadCnt = new AtomicInteger(0);
		for (int i = 0; i < threadCnt; i++) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					String key = null;
					try {
						while ((key = keys.poll()) != null) {
							// Each value is written with the source key's remaining TTL as its
							// expiry.
							desClient.set(key, srcClient.ttl(key), srcClient
									.get(key));
						}
					} finally {
						try {
							// Commits even if a copy threw, and counts the thread as done in an
							// inner finally, so the wait loop below ends even when commit fails.
							desClient.commit();
						} finally {
							doneThreadCnt.incrementAndGet();
						}
					}
				}
			}).start();
		}
		while (doneThreadCnt.get() != threadCnt) {
			try {
				Thread.sleep(1000);
				// Progress counts keys taken off the queue: 200 keys with 50 left prints done:150
				// and 75.00%.
				System.out
						.println(String.format("db[%d],all:%d,done:%d,%-2.2f%%",
								db, size, size - keys.size(), (size - keys
										.size()) * 100.0 / size));

			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}
		System.out.println(String.format("db[%d],consume %d ms", db,
				System.currentTimeMillis() - beginTime));
	}

	/**
	 * Comma-separated entries, each a single db or an inclusive range: 0,3-5 gives 0, 3, 4 and 5.
	 */
	private static Integer[] parseDb(String s) {
		List<Integer> list = new ArrayList<Integer>();
		String[] ss = s.split(",");
		for (String str : ss) {
			String[] segments = str.split("-");
			if (segments.length == 1) {
				list.add(Integer.valueOf(segments[0]));
			} else {
				int begin = Integer.valueOf(segments[0]);
				int end = Integer.valueOf(segments[1]);
				for (int i = begin; i <= end; i++) {
					list.add(i);
				}
			}
		}
		return list.toArray(new Integer[0]);
	}

}
