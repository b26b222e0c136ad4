/*
 * Tests RedisClientProxy's daemon option. Each proxy uses one pooled connection on db 9, and the
 * server then kills every db 9 connection. With the daemon on, a get succeeds again within 30 s;
 * with it off, the next get throws.
 */
package com.sf.framework.mcproxy.monitor;

import static org.junit.Assert.*;

import com.sf.framework.mcproxy.client.redis.RedisClientProxy;

import org.junit.Test;

import redis.clients.jedis.Jedis;

public class MCProxyDaemonTest {

    private static RedisClientProxy singleConnection(boolean daemon) {
        RedisClientProxy proxy = new RedisClientProxy();
        proxy.setServers("127.0.0.1:6379:1");
        proxy.setDbindex(9);
        proxy.setPoolSize(1);
        proxy.setDaemon(daemon);
        // the set opens the single connection and stores the key that is read back later.
        proxy.set("k", 0, "v");
        return proxy;
    }

    /** the server drops every connection on db 9. */
    private static void killConnections() {
        Jedis admin = new Jedis("127.0.0.1", 6379);
        // each CLIENT LIST line has a db= field; the regex pulls out the addr value that CLIENT
        // KILL takes.
        for (String client : admin.clientList().split("\n")) {
            if (client.contains(" db=9 ")) {
                admin.clientKill(client.replaceAll(".* addr=(\\S+) .*", "$1"));
            }
        }
        admin.close();
    }

    @Test
    public void daemonHealsADroppedConnection() throws Exception {
        RedisClientProxy proxy = singleConnection(true);
        killConnections();
        Object value = null;
        // retries every 500 ms for up to 30 s, ignoring errors until the daemon has reconnected.
        for (long end = System.currentTimeMillis() + 30000; value == null && System.currentTimeMillis() < end;) {
            Thread.sleep(500);
            try {
                value = proxy.get("k");
            } catch (Exception e) {
                // not healed yet
            }
        }
        assertEquals("v", value);
        proxy.shutdown();
    }

    @Test
    public void withoutTheDaemonTheDroppedConnectionStaysBroken() {
        RedisClientProxy proxy = singleConnection(false);
        killConnections();
        try {
            // nothing reconnects, so this first get throws.
            proxy.get("k");
            fail("the connection was dropped");
        } catch (Exception e) {
            // expected: nothing reconnects
        }
    }
}
