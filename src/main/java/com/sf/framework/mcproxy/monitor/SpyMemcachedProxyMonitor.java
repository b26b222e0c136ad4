package com.sf.framework.mcproxy.monitor;

import com.sf.framework.mcproxy.domain.MCStats;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.spy.memcached.MemcachedClient;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpyMemcachedProxyMonitor implements MCProxyMonitor {

    private static final Logger log = LoggerFactory.getLogger(SpyMemcachedProxyMonitor.class);

    private MemcachedClient memcachedClient = null;

    private void readStats(MCStats mcStats, Map<String, String> values, InetSocketAddress isa) {
        mcStats.setAddress(isa.getHostName() + ":" + isa.getPort());
        for (String key : values.keySet()) {
            String value = values.get(key);
            if (StringUtils.equalsIgnoreCase(key, "bytes")) {
                // Converted to whole MiB by truncation, e.g. 5,000,000 bytes / 1024 / 1024 = 4.
                mcStats.setBytes(Long.parseLong(value) / 1024 / 1024);
            }
            if (StringUtils.equalsIgnoreCase(key, "curr_items")) {
                // Parsed as int. An out-of-range value throws past this method and ends getStats
                // early.
                mcStats.setCurr_items(Integer.parseInt(value));
            }
            if (StringUtils.equalsIgnoreCase(key, "cmd_get")) {
                mcStats.setCmd_get(Long.parseLong(value));
            }
            if (StringUtils.equalsIgnoreCase(key, "cmd_set")) {
                mcStats.setCmd_set(Long.parseLong(value));
            }
            if (StringUtils.equalsIgnoreCase(key, "bytes_read")) {
                mcStats.setBytes_read(Long.parseLong(value) / 1024 / 1024);
            }
            if (StringUtils.equalsIgnoreCase(key, "bytes_written")) {
                mcStats.setBytes_written(Long.parseLong(value) / 1024 / 1024);
            }
            if (StringUtils.equalsIgnoreCase(key, "get_misses")) {
                mcStats.setGet_misses(Long.parseLong(value));
            }
            if (StringUtils.equalsIgnoreCase(key, "delete_misses")) {
                mcStats.setDelete_misses(Long.parseLong(value));
            }
            if (StringUtils.equalsIgnoreCase(key, "limit_maxbytes")) {
                // Left in bytes, unlike the other byte counters.
                mcStats.setLimit_maxbytes(Long.parseLong(value));
            }
        }
    }

    private void readStatsSlabs(MCStats mcStats, Map<String, String> values) {
        if (values == null) {
            return;
        }
        for (String key : values.keySet()) {
            try {
                // Per-slab keys look like "1:chunk_size". Keys without a numeric prefix fail here
                // and are dropped by the empty catch.
                int id = Integer.parseInt(StringUtils.substringBefore(key, ":"));
                String value = values.get(key);
                if (StringUtils.contains(key, "chunk_size")) {
                    // Each call carries only one nonzero figure for the slab id.
                    mcStats.setChunks(id, Integer.parseInt(value), 0, 0, 0);
                }
                if (StringUtils.contains(key, "used_chunks")) {
                    mcStats.setChunks(id, 0, Integer.parseInt(value), 0, 0);
                }
                if (StringUtils.contains(key, "chunks_per_page")) {
                    mcStats.setChunks(id, 0, 0, Integer.parseInt(value), 0);
                }
                if (StringUtils.contains(key, "total_chunks")) {
                    mcStats.setChunks(id, 0, 0, 0, Integer.parseInt(value));
                }
            } catch (NumberFormatException nfe) {
            }
        }
    }

    public SpyMemcachedProxyMonitor(MemcachedClient memcachedClient) {
        this.memcachedClient = memcachedClient;
    }

    @Override
    public List<MCStats> getStats() {
        List<MCStats> list = new ArrayList<>();
        try {
            Map<SocketAddress, Map<String, String>> stats = memcachedClient.getStats();
            // Both maps are keyed by server address. A server absent from the slab stats yields
            // null, which readStatsSlabs ignores.
            Map<SocketAddress, Map<String, String>> statsSlabs = memcachedClient.getStats("slabs");
            for (SocketAddress ste : stats.keySet()) {
                MCStats mcStats = new MCStats();
                InetSocketAddress isa = (InetSocketAddress) ste;
                readStats(mcStats, stats.get(isa), isa);
                readStatsSlabs(mcStats, statsSlabs.get(isa));
                list.add(mcStats);
            }
        } catch (Exception e) {
            log.error("getStats error.", e);
        }
        return list;
    }
}
