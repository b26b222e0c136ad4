/*
 * Prints one fixed-width console line per server of a spymemcached client, from the client's stats
 * map. Column names and widths come from an ordered map, either preset defaults or supplied by the
 * caller.
 */
package com.sf.framework.mcproxy.monitor;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;

import net.spy.memcached.MemcachedClient;

import org.apache.commons.lang.StringUtils;

public class SpyMemcachedMonitorConsole {

    /**
     * LinkedHashMap keeps insertion order, which sets the column order of each printed line.
     */
    private Map<String, Integer> outputConfigs = new LinkedHashMap<>();

    public SpyMemcachedMonitorConsole() {
        outputConfigs.put("ip", 12);
        outputConfigs.put("port", 6);
        outputConfigs.put("curr_items", 15);
        outputConfigs.put("bytes", 10);
        outputConfigs.put("bytes_read", 12);
        outputConfigs.put("bytes_written", 15);
        outputConfigs.put("curr_connections", 20);
    }

    public SpyMemcachedMonitorConsole(Map<?, ?> map) {
        for (Object key : map.keySet()) {
            // Each value is parsed with Integer.parseInt, so a non-numeric width throws
            // NumberFormatException out of the constructor.
            outputConfigs.put(key.toString(), Integer.parseInt(map.get(key).toString()));
        }
    }

    private String formatValue(String key, String value) {
        int size = outputConfigs.get(key);
        // Pads on the right to the column width but does not cut longer values, for example port
        // 11211 at width 6 becomes "11211 ".
        return StringUtils.rightPad(value, size, ' ');
    }

    public Map<String, Integer> getOutputConfigs() {
        return outputConfigs;
    }

    public void print(MemcachedClient client) {
        Map<String, Integer> configs = this.getOutputConfigs();
        try {
            Map<SocketAddress, Map<String, String>> stats = client.getStats();
            for (SocketAddress ste : stats.keySet()) {
                StringBuilder line = new StringBuilder();
                // Assumes every address in the stats map is an InetSocketAddress.
                InetSocketAddress isa = (InetSocketAddress) ste;
                line.append(formatValue("ip", isa.getHostName()));
                line.append(formatValue("port", String.valueOf(isa.getPort())));
                Map<String, String> values = stats.get(ste);
                for (String key : configs.keySet()) {
                    // A configured column that the server does not report is skipped, so later
                    // columns shift left on that line.
                    if (values.containsKey(key)) {
                        line.append(formatValue(key, values.get(key)));
                    }
                }
                System.out.println(line.toString());
            }
        } catch (Exception e) {
            // Any failure, including from getStats, goes to standard error and stops printing the
            // remaining servers.
            e.printStackTrace();
        }
    }
}
