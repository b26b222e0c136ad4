/*
 * Tests MixClientProxy's failover and dual writes and SafeMCClient's retries with xmemcached
 * proxies. dead() points at port 11299, where nothing listens, while 11211 and 11212 are live
 * servers. Each dual-write test reads the master and backup proxies directly to show where a write
 * landed.
 */
package com.sf.framework.mcproxy.client;

import static org.junit.Assert.*;

import com.sf.framework.mcproxy.domain.MCProxyException;

import net.rubyeye.xmemcached.MemcachedClient;

import org.junit.Test;

public class MixClientProxyTest {

    /** a client of a port where nothing listens. */
    private static XMemcachedClientProxy dead() {
        XMemcachedConfig config = new XMemcachedConfig();
        config.setServers("127.0.0.1:11299");
        config.setRetryCountWhenFail(1);
        config.setDaemon(false);
        return new XMemcachedClientProxy(config);
    }

    @Test
    public void failoverSwitchesToTheLiveBackup() {
        XMemcachedClientProxy backup = MemcachedProxyTest.xmemcached("127.0.0.1:11211", false);
        MCClient mix = new MixClientProxy(dead(), backup);
        String key = "failover" + System.nanoTime();
        assertTrue(mix.set(key, 0, "v"));
        assertEquals("v", mix.get(key));
        assertEquals("v", backup.get(key));
        // the mix hands out xmemcached's own client object.
        assertTrue(mix.getMemcachedClient() instanceof MemcachedClient);
        mix.shutdown();
    }

    @Test
    public void dualWriteLandsOnBothServers() {
        XMemcachedClientProxy master = MemcachedProxyTest.xmemcached("127.0.0.1:11211", false);
        XMemcachedClientProxy backup = MemcachedProxyTest.xmemcached("127.0.0.1:11212", false);
        // the third argument turns on dual operation, so set and delete each reach both servers.
        MCClient mix = new MixClientProxy(master, backup, true);
        String key = "dual" + System.nanoTime();
        assertTrue(mix.set(key, 0, "v"));
        assertEquals("v", master.get(key));
        assertEquals("v", backup.get(key));
        assertEquals("v", mix.get(key));
        assertTrue(mix.delete(key));
        assertNull(master.get(key));
        assertNull(backup.get(key));
        mix.shutdown();
    }

    @Test
    public void dualWriteBuiltThroughSetters() {
        XMemcachedClientProxy master = MemcachedProxyTest.xmemcached("127.0.0.1:11211", false);
        XMemcachedClientProxy backup = MemcachedProxyTest.xmemcached("127.0.0.1:11212", false);
        MixClientProxy mix = new MixClientProxy();
        mix.setBothOper(true);
        mix.setMaster(master);
        // the master's connection is taken before the backup is set, so the next assert shows
        // setBackup leaves it open.
        MemcachedClient connection = (MemcachedClient) master.getMemcachedClient();
        mix.setBackup(backup);
        assertFalse(connection.isShutdown());
        String key = "setters" + System.nanoTime();
        assertTrue(mix.set(key, 0, "v"));
        assertEquals("v", master.get(key));
        assertEquals("v", backup.get(key));
        assertTrue(mix.getMemcachedClient() instanceof MemcachedClient);
        mix.shutdown();
    }

    @Test
    public void safeClientPassesCallsThroughThenGivesUp() {
        XMemcachedClientProxy live = MemcachedProxyTest.xmemcached("127.0.0.1:11211", false);
        // 2 is passed to SafeMCClient; with a live server every call passes straight through.
        MCClient safe = new SafeMCClient(live, 2);
        String key = "safe" + System.nanoTime();
        assertTrue(safe.set(key, 0, "v"));
        assertEquals("v", safe.get(key));
        safe.shutdown();
        try {
            // against the dead server the get ends in an MCProxyException instead of an answer.
            new SafeMCClient(dead(), 2).get(key);
            fail("a dead server gives no answer");
        } catch (MCProxyException e) {
            // expected after the retries
        }
    }
}
