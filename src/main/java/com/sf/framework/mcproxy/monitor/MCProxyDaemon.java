/*
 * Runs one background daemon thread that wakes every five seconds and calls testing() on each
 * registered MCClient. The thread is created and started lazily through the holder class, so the
 * first register call starts it. Clients are kept as keys of a concurrent map, so they can
 * register or deregister while the loop iterates.
 */
package com.sf.framework.mcproxy.monitor;

import com.sf.framework.mcproxy.client.MCClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MCProxyDaemon extends Thread {

    private static final Logger log = LoggerFactory.getLogger(MCProxyDaemon.class);

    private static MCProxyDaemon getInstance() {
        return MCProxyDaemonHolder.instance;
    }

    /**
     * Set once the instance is built; deRegister checks it so that removing a client never creates
     * and starts the thread.
     */
    private static boolean isDaemon = false;
    private Map<MCClient, Object> mcClients;

    private MCProxyDaemon() {
        super("mcproxy_daemon");
        setDaemon(true);

        isDaemon = true;
        mcClients = new ConcurrentHashMap<>();
        start();
    }

    public void run() {
        // Loops forever, and each exception is logged and swallowed so one failed test does not
        // end the monitoring.
        for (; ; ) {
            try {
                Thread.sleep(5000);
                mcClientTest();
            } catch (Exception e) {
                log.error("mcproxy daemon run error.", e);
            }
        }
    }

    public static void register(MCClient client) {
        MCProxyDaemon.getInstance().registerClient(client);
    }

    public static void deRegister(MCClient client) {
        if (isDaemon) {
            MCProxyDaemon.getInstance().deRegisterClient(client);
        }
    }

    private void registerClient(MCClient client) {
        // The value is unused; the map serves as a concurrent set of clients.
        this.mcClients.put(client, this);
    }

    private void deRegisterClient(MCClient client) {
        this.mcClients.remove(client);
    }

    private void mcClientTest() {
        for (MCClient client : this.mcClients.keySet()) {
            client.testing();
        }
    }

    static class MCProxyDaemonHolder {

        /**
         * Built on first access to the holder, which the class loader initializes once.
         */
        static MCProxyDaemon instance = new MCProxyDaemon();
    }
}
