/*
 * Supplies per-server memcached statistics as a list of MCStats.
 */
package com.sf.framework.mcproxy.monitor;

import com.sf.framework.mcproxy.domain.MCStats;

import java.util.List;

public interface MCProxyMonitor {

    public List<MCStats> getStats();
}
