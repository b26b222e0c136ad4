package com.sf.framework.mcproxy.client;

import static org.junit.Assert.*;

import com.sf.framework.mcproxy.domain.MCStats;
import com.sf.framework.mcproxy.monitor.SpyMemcachedMonitorConsole;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import net.spy.memcached.MemcachedClient;

import org.junit.Test;

public class MemcachedProxyTest {

    /**
     * package-private because MixClientProxyTest builds its live clients with it; base64 true is
     * the case whose keys may hold spaces.
     */
    static XMemcachedClientProxy xmemcached(String servers, boolean base64) {
        XMemcachedConfig config = new XMemcachedConfig();
        config.setServers(servers);
        config.setConvertToBase64(base64);
        return new XMemcachedClientProxy(config);
    }

    private static SpyMemcachedClientProxy spymemcached(String protocol) {
        SpyMemcachedConfig config = new SpyMemcachedConfig();
        config.setServers("127.0.0.1:11211");
        config.setProtocol(protocol);
        // 2000 ms operation timeout; per the config, 0 would keep the connection factory's
        // default.
        config.setOpTimeout(2000);
        return new SpyMemcachedClientProxy(config);
    }

    /** the operations that both memcached proxies share. */
    private static void roundTrip(MCClient client, String prefix) throws Exception {
        // all four keys grow from one nanoTime, so they differ from each other and from every
        // earlier run.
        String k1 = prefix + System.nanoTime(), k2 = k1 + "b", counter = k1 + "c", loaded = k1 + "l";
        assertTrue(client.set(k1, 0, "v1"));
        client.set(k2, 60, 42);
        assertEquals("v1", client.get(k1));
        // the third key was never set, so the map holds only the two found keys and its size is 2,
        // not 3.
        Map<String, Object> bulk = client.get(Arrays.asList(k1, k2, k1 + "missing"));
        assertEquals(2, bulk.size());
        // 42 must come back as an Integer to equal the boxed literal.
        assertEquals(42, bulk.get(k2));

        Callable<String> loader = () -> "loaded";
        // the key is absent, so the loader's result is returned and stored, which the next plain
        // get proves.
        assertEquals("loaded", client.get(loaded, loader));
        assertEquals("loaded", client.get(loaded));
        // the key exists, so the loader's value is not used.
        assertEquals("v1", client.get(k1, () -> "not called"));

        // the counter starts at 0 on a missing key, goes 0, 1, back to 0 on decr, then 1; the
        // second argument is the expiry in seconds, as the 1 s key below shows.
        assertEquals(0, client.incr(counter, 3600));
        assertEquals(1, client.incr(counter, 3600));
        assertEquals(0, client.decr(counter, 3600));
        assertEquals(1, client.incr(counter, 0));

        assertTrue(client.existKey(k1));
        assertTrue(client.delete(k1));
        assertFalse(client.existKey(k1));
        assertNull(client.get(k1));
        assertTrue(client.testing());
    }

    @Test
    public void xmemcachedRoundTripAndKeys() throws Exception {
        XMemcachedClientProxy client = xmemcached("127.0.0.1:11211", false);
        try {
            roundTrip(client, "x");
            String key = "xkeys" + System.nanoTime();
            client.set(key, 0, "v");
            // getKeys lists the server's keys and getKeys(1) caps the list at one.
            assertTrue(client.getKeys().contains(key));
            assertEquals(1, client.getKeys(1).size());
            String expiring = "xexp" + System.nanoTime();
            client.incr(expiring, 1);
            // 2.1 s lets the 1 s expiry of the counter pass, so its get returns null.
            Thread.sleep(2100);
            assertNull(client.get(expiring));
        } finally {
            client.shutdown();
        }
    }

    @Test
    public void base64KeysMayHoldSpacesAndAreListedDecoded() throws Exception {
        XMemcachedClientProxy client = xmemcached("127.0.0.1:11211", true);
        try {
            // memcached's text protocol rejects keys with spaces; with base64 on, such a key works
            // and getKeys lists it in its plain form.
            String key = "a key with spaces " + System.nanoTime();
            client.set(key, 0, "v");
            assertEquals("v", client.get(key));
            assertEquals("v", client.get(Arrays.asList(key)).get(key));
            assertTrue(client.getKeys().contains(key));
        } finally {
            client.shutdown();
        }
    }

    @Test
    public void spymemcachedRoundTripBinaryAndText() throws Exception {
        // each protocol gets its own client, shut down before the next one is built.
        for (String protocol : new String[] { "binary", "text" }) {
            SpyMemcachedClientProxy client = spymemcached(protocol);
            try {
                roundTrip(client, protocol);
            } finally {
                client.shutdown();
            }
        }
    }

    @Test
    public void spymemcachedTestingAcceptsCommaAndSpaceSeparatedServers() {
        SpyMemcachedConfig config = new SpyMemcachedConfig();
        // the servers list mixes a comma and several spaces; both addresses must still parse for
        // testing() to be true.
        config.setServers("127.0.0.1:11211,  127.0.0.1:11212");
        SpyMemcachedClientProxy spy = new SpyMemcachedClientProxy(config);
        try {
            assertTrue(spy.testing());
        } finally {
            spy.shutdown();
        }
    }

    private static void assertStats(MCClient client) throws Exception {
        client.set("stats" + System.nanoTime(), 0, "some value");
        List<MCStats> stats = client.getMonitor().getStats();
        // a single configured server gives exactly one stats entry; the set above makes curr_items
        // at least 1.
        assertEquals(1, stats.size());
        assertTrue(stats.get(0).getAddress().endsWith(":11211"));
        assertTrue(stats.get(0).getCurr_items() >= 1);
        assertTrue(stats.get(0).getChunksSize() > 0);
    }

    @Test
    public void statsOfBothProxiesAndConsole() throws Exception {
        XMemcachedClientProxy x = xmemcached("127.0.0.1:11211", false);
        SpyMemcachedClientProxy spy = spymemcached("text");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            assertStats(x);
            assertStats(spy);
            // stdout is swapped to capture what the console prints and is put back in finally
            // before shutdown.
            System.setOut(new PrintStream(printed, true));
            new SpyMemcachedMonitorConsole().print((MemcachedClient) spy.getMemcachedClient());
        } finally {
            System.setOut(out);
            x.shutdown();
            spy.shutdown();
        }
        // (?s) lets the dot cross lines: a host token, spaces, port 11211, spaces, a number, then
        // anything ending in a newline.
        assertTrue(printed.toString(), printed.toString().matches("(?s)\\S+ +11211 +\\d+.*\n"));
    }
}
