/*
 * Collects per-client Redis operation counts and byte totals and logs them once a minute from a
 * single daemon thread. Each registered RedisClientProxy gets an OperationInfo, which keeps one
 * OperationDetail per calling thread id for every operation type, so each thread adds only to its
 * own counters. Every cycle logs one line per non-empty client in db-index order, then one line
 * summing each type across all clients. The ordered list used for printing is rebuilt on each
 * register or deregister.
 */
package com.sf.framework.mcproxy.client.redis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedisOperationMonitor extends Thread {

    private final static Logger log = LoggerFactory.getLogger(RedisOperationMonitor.class);
    /**
     * Per-type limit on tracked thread ids before the per-thread counters are folded together.
     */
    private final int MAX_THREAD_COUNT = 10000;
    /**
     * Created on the first getInstance call under the class lock; the constructor starts the
     * thread, so one monitor thread runs.
     */
    private static volatile RedisOperationMonitor instance = null;
    private Map<RedisClientProxy, OperationInfo> infos = new ConcurrentHashMap<RedisClientProxy, OperationInfo>();
    /**
     * Snapshot of infos sorted by db index; resort replaces it as a whole, so printInfo iterates a
     * list that is never changed in place.
     */
    private List<OperationInfo> allInfos;

    public static RedisOperationMonitor getInstance() {
        if (instance == null) {
            synchronized (RedisOperationMonitor.class) {
                if (instance == null) {
                    instance = new RedisOperationMonitor();
                }
            }
        }
        return instance;
    }

    private RedisOperationMonitor() {
        // A daemon thread, so the endless run loop does not keep the JVM alive.
        super.setDaemon(true);
        super.start();
    }

    public synchronized void register(RedisClientProxy client) {
        log.info("add client: " + client);
        infos.put(client, new OperationInfo(client));
        resort();
    }

    public synchronized void deRegister(RedisClientProxy client) {
        infos.remove(client);
        resort();
    }

    private void resort() {
        allInfos = new ArrayList<RedisOperationMonitor.OperationInfo>(infos.values());
        // Ascending db index: clients on db 3, 0 and 1 print as 0, 1, 3.
        Collections.sort(allInfos, new Comparator<RedisOperationMonitor.OperationInfo>() {
            @Override
            public int compare(OperationInfo info1, OperationInfo info2) {
                return info1.client.getDbindex() - info2.client.getDbindex();
            }

        });
    }

    @Override
    public void run() {
        // Any exception from printing or sleeping is logged and the loop continues, so an
        // interrupt only cuts the current sleep short.
        while (true) {
            try {
                printInfo();
                Thread.sleep(60000);
            } catch (Exception e) {
                log.error("redis operation monitor run error.", e);
            }
        }

    }

    private void printInfo() {
        if (infos.size() == 0) {
            return;
        }
        // OperationInfo.toString returns null for an empty info, so empty infos are skipped
        // instead of being logged as null.
        for (OperationInfo info : allInfos) {
            if (info.isEmpty()) {
                continue;
            }
            log.info(info.toString());
        }
        log.info(getSumInfo(infos.values()));

    }

    /**
     * Merges the per-thread details of every client for each type seen on any client: GET times of
     * 2 on one client and 5 on another give one GET entry with 7.
     */
    private String getSumInfo(Collection<OperationInfo> infoList) {
        if (infoList == null || infoList.isEmpty()) {
            return null;
        }
        Set<OperationType> allOpTypes = new HashSet<OperationType>();
        for (OperationInfo info : infoList) {
            allOpTypes.addAll(info.infoDetails.keySet());
        }
        StringBuffer sb = new StringBuffer();
        sb.append("[ all]");
        for (OperationType type : allOpTypes) {
            OperationDetail detail = new OperationDetail();
            for (OperationInfo info : infoList) {
                Map<Long, OperationDetail> details = info.infoDetails.get(type);
                if (details == null) {
                    continue;
                }
                Collection<OperationDetail> dList = details.values();
                if (dList == null || dList.size() == 0) {
                    continue;
                }
                for (OperationDetail od : dList) {
                    detail.add(od);
                }
            }
            sb.append(type).append(',').append(detail).append(';');
        }
        return sb.toString();
    }

    /**
     * The proxy must already be registered; the lookup has no fallback for an absent proxy.
     */
    public void op(RedisClientProxy proxy, OperationType type, int opTimes, int opSize) {
        infos.get(proxy).addOpInfo(type, opTimes, opSize);
    }

    private class OperationDetail {
        private long opTimes = 0;
        private long opSize = 0;

        public String toString() {
            // Pads times to 10 characters and size to 15 so log lines align.
            return String.format("opTimes:%10s,opSize:%15s", opTimes, opSize);
        }

        public void addOpDetail(long opTimes, long opSize) {
            this.opTimes += opTimes;
            this.opSize += opSize;
        }

        public void add(OperationDetail d) {
            if (d == null) {
                return;
            }
            this.addOpDetail(d.opTimes, d.opSize);
        }
    }

    private class OperationInfo {
        private RedisClientProxy client;
        private Map<OperationType, Map<Long, OperationDetail>> infoDetails;

        public OperationInfo(RedisClientProxy client) {
            this.client = client;
            this.infoDetails = new ConcurrentHashMap<OperationType, Map<Long, OperationDetail>>();
        }

        public boolean isEmpty() {
            return infoDetails == null || infoDetails.isEmpty();
        }

        public String toString() {
            if (infoDetails == null || infoDetails.isEmpty()) {
                return null;
            }
            StringBuffer sb = new StringBuffer();
            sb.append(String.format("[db %2d]", client.getDbindex()));
            for (Map.Entry<OperationType, Map<Long, OperationDetail>> entry : infoDetails.entrySet()) {
                OperationDetail detail = new OperationDetail();
                for (OperationDetail od : entry.getValue().values()) {
                    detail.add(od);
                }
                sb.append(entry.getKey()).append(',').append(detail).append(';');
            }

            return sb.toString();
        }

        /**
         * The per-type thread map is created with double-checked locking on this info, so
         * concurrent first calls for one type share a single map.
         */
        public void addOpInfo(OperationType type, int opTimes, int opSize) {
            Map<Long, OperationDetail> threadDetails = infoDetails.get(type);
            if (threadDetails == null) {
                synchronized (this) {
                    threadDetails = infoDetails.get(type);
                    if (threadDetails == null) {
                        threadDetails = new ConcurrentHashMap<Long, OperationDetail>();
                        infoDetails.put(type, threadDetails);
                        log.info("init type operation map:" + type);
                    }
                }
            }
            // Keyed by thread id, so each thread updates only its own detail and addOpDetail takes
            // no lock.
            Long threadId = Thread.currentThread().getId();
            OperationDetail detail = threadDetails.get(threadId);
            if (detail == null) {
                // Checked only when a new thread id appears: once the map holds more than 10000
                // ids it is folded before this thread's fresh detail is added.
                checkDetailThreadSize(threadDetails);
                detail = new OperationDetail();
                threadDetails.put(threadId, detail);
            }
            detail.addOpDetail(opTimes, opSize);
        }

        // Folds all per-thread details into one entry keyed by Long.MIN_VALUE once too many threads are tracked.
        private void checkDetailThreadSize(Map<Long, OperationDetail> tMap) {
            if (tMap.size() > MAX_THREAD_COUNT) {
                synchronized (tMap) {
                    if (tMap.size() > MAX_THREAD_COUNT) {
                        Collection<OperationDetail> list = tMap.values();
                        OperationDetail resizedDetail = new OperationDetail();
                        for (OperationDetail detail : list) {
                            resizedDetail.addOpDetail(detail.opTimes, detail.opSize);
                        }
                        resizedDetail.add(tMap.get(Long.MIN_VALUE));
                        tMap.clear();
                        tMap.put(Long.MIN_VALUE, resizedDetail);
                        log.info("resize detail thread!");
                    }
                }
            }
        }
    }

}
