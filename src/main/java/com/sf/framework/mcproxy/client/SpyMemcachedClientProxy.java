/*
 * Adapts the spymemcached MemcachedClient to the MCClient interface, using settings from a
 * SpyMemcachedConfig. The native client is created lazily by getMClient, or eagerly by the config
 * constructor, and is held in a volatile field. _shutdown swaps that field to null, so the next
 * operation builds a new connection, and testing() triggers this when its heartbeat or server ping
 * fails. Keys can be Base64-encoded before every call through encodeKey; bulk get maps encoded
 * keys back to the caller's keys. Synchronous operations block on the returned Future; the
 * "NoReply" variants discard it. Queue, commit and subscription methods do nothing here.
 */
package com.sf.framework.mcproxy.client;

import com.sf.framework.mcproxy.domain.MCProxyException;
import com.sf.framework.mcproxy.monitor.MCProxyDaemon;
import com.sf.framework.mcproxy.monitor.SpyMemcachedProxyMonitor;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import net.spy.memcached.AddrUtil;
import net.spy.memcached.BinaryConnectionFactory;
import net.spy.memcached.ConnectionFactory;
import net.spy.memcached.DefaultConnectionFactory;
import net.spy.memcached.MemcachedClient;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpyMemcachedClientProxy implements MCClient {
    private static final Logger log = LoggerFactory.getLogger(SpyMemcachedClientProxy.class);
    /**
     * Volatile so the unsynchronized read in getMClient sees a client fully published by another
     * thread; null means not yet built or shut down.
     */
    private volatile MemcachedClient memcachedClient;
    private SpyMemcachedConfig config = new SpyMemcachedConfig();

    /**
     * Assigned only inside initMemcachedClient, so it is null until the first client is built.
     */
    private SpyMemcachedProxyMonitor monitor;
    public SpyMemcachedProxyMonitor getMonitor() {
        return monitor;
    }

    public Object getMemcachedClient() {
        return this.getMClient();
    }

    /**
     * Double-checked lazy initialization: the fast path reads the field once, and only a null
     * value takes the lock and builds the client, so at most one thread creates it.
     */
    private MemcachedClient getMClient() {
        MemcachedClient client = this.memcachedClient;
        if (client==null) {
            synchronized (this) {
                if (this.memcachedClient==null) {
                    this.memcachedClient=initMemcachedClient();
                }
                client = this.memcachedClient;
            }
        }
        return client;
    }

    public SpyMemcachedClientProxy() {

    }

    public SpyMemcachedClientProxy(SpyMemcachedConfig config) {
        this.config = config;
        // Connects at construction time, unlike the default constructor, which waits until the
        // first operation.
        this.memcachedClient = initMemcachedClient();
    }

    /**
     * Any failure while building the connection factory, resolving addresses or connecting is
     * rethrown as MCProxyException. A new monitor replaces the old one on every rebuild, and
     * daemon registration repeats each time.
     */
    private MemcachedClient initMemcachedClient(){
        MemcachedClient mcClient = null;
        try {
            ConnectionFactory connectionFactory = this.getConnectionFactory();
            mcClient = new MemcachedClient(connectionFactory, AddrUtil.getAddresses(config.getServers()));
            this.monitor = new SpyMemcachedProxyMonitor(mcClient);
            if (config.isDaemon()) {
                MCProxyDaemon.register(this);
            }
        } catch (Exception e) {
            throw new MCProxyException(e);
        }



        return mcClient;
    }

    @SuppressWarnings("rawtypes")
    private ConnectionFactory getConnectionFactory() {
        ConnectionFactory factory;
        // Only the exact string "binary" selects the binary protocol; anything else, including
        // null, uses the text protocol.
        if ("binary".equals(config.getProtocol())) {
            factory = new BinaryConnectionFactory() {
                @Override
                public long getOperationTimeout() {
                    // A positive opTimeout overrides the library default; zero or a negative value
                    // keeps the default.
                    return config.getOpTimeout() > 0 ? config.getOpTimeout() : super.getOperationTimeout();
                }
            };
        } else {
            factory = new DefaultConnectionFactory() {
                @Override
                public long getOperationTimeout() {
                    return config.getOpTimeout() > 0 ? config.getOpTimeout() : super.getOperationTimeout();
                }
            };
        }
        return factory;
    }

    /**
     * Uses the platform default charset; for example "ab" becomes "YWI=". This keeps keys with
     * spaces or control characters valid for memcached.
     */
    private String encodeKey(String key) {
        if (false == config.isConvertToBase64()) {
            return key;
        }
        return new String(Base64.encodeBase64(key.getBytes()));
    }

    public boolean set(String key, int exp, Serializable value) throws MCProxyException {
        Future<Boolean> f = getMClient().set(encodeKey(key), exp, value);
        try {
            return f.get();
        } catch (InterruptedException e) {
            // Both failure branches report a time-out error message, whether the wait was
            // interrupted or the server operation failed.
            String msg = MCProxyException.format(MCProxyException.TIME_OUT_ERROR, SpyMemcachedClientProxy.class.getSimpleName(), "set()",key,value);
            log.error(msg, e);
            throw new MCProxyException(msg);
        } catch (ExecutionException e) {
            String msg = MCProxyException.format(MCProxyException.TIME_OUT_ERROR, SpyMemcachedClientProxy.class.getSimpleName(), "set()",key,value);
            log.error(msg, e);
            throw new MCProxyException(msg);
        }
    }

    @Override
    public void set(Map<String, ? extends Serializable> keyValues, int exp) {
        // Keys are written one by one, each blocking; the first failure throws and leaves earlier
        // keys written and later ones skipped.
        for (Map.Entry<String, ? extends Serializable> entry : keyValues.entrySet()) {
            set(entry.getKey(), exp, entry.getValue());
        }
    }

    @Override
    public void setWithNoReply(String key, int exp, Serializable value) throws MCProxyException {
        // The Future is dropped, so failures are never seen by the caller.
        getMClient().set(encodeKey(key), exp, value);
    }


    @Override
    public <T> T get(String key) throws MCProxyException {
        return (T) getMClient().get(encodeKey(key));
    }
    @Override
    public <T> T get(String key, Callable<T> callable) throws MCProxyException {
        // Cache-aside lookup: on a miss the callable computes the value, which is stored with the
        // config's default expiry and then returned.
        Object result = this.get(key);
        if (null == result) {
            try {
                result = callable.call();
                setWithNoReply(key, this.config.getExp(), (Serializable)result);
            } catch (MCProxyException e){
                throw e;
            } catch (Exception e) {
                String message = String.format("%s.%s error.Key: %s;", SpyMemcachedClientProxy.class.getSimpleName(), "get()", key);
                log.error(message, e);
                throw new MCProxyException(message);
            }
        }
        return (T) result;
    }

    @Override
    public <T> Map<String, T> get(Collection<String> keys) throws MCProxyException {
        Collection<String> encodedKeys = null;
        if (this.config.isConvertToBase64()) {
            encodedKeys = new ArrayList<String>(keys.size());
            for (String key : keys) {
                encodedKeys.add(encodeKey(key));
            }
        } else {
            encodedKeys = keys;
        }
        // getBulk returns only hits, keyed by the keys actually sent, which are the encoded ones
        // when Base64 is on.
        Map<String, T> cmap = (Map<String, T>) getMClient().getBulk(encodedKeys);
        Map<String, T> map = null;
        if (this.config.isConvertToBase64() && cmap != null) {
            // map the encoded keys back to the caller's keys
            map = new HashMap<String, T>(cmap.size());
            // Each caller key is encoded again to find its entry; misses are left out, and
            // duplicate keys collapse into one map entry.
            for (String key : keys) {
                T o = cmap.get(encodeKey(key));
                if (o != null) {
                    map.put(key, o);
                }
            }
        } else {
            map = cmap;
        }
        return map;
    }

    @Override
    public <T> Map<String, T> get(Collection<String> keyCollections, long timeout) throws MCProxyException {
        // The timeout is ignored; the bulk read uses the operation timeout from the connection
        // factory.
        return this.get(keyCollections);
    }

    @Override
    public boolean delete(String key) throws MCProxyException {
        Future<Boolean> f = getMClient().delete(encodeKey(key));
        try {
            return f.get();
        } catch (InterruptedException e) {
            String msg = String.format("%s.%s error(a thread is waiting, sleeping, or otherwise occupied) when delete key %s.", SpyMemcachedClientProxy.class.getSimpleName(), "delete()",key);
            log.error(msg, e);
            throw new MCProxyException(msg);
        } catch (ExecutionException e) {
            String msg = String.format("%s.%s error(a thread is waiting, sleeping, or otherwise occupied) when delete key %s.", SpyMemcachedClientProxy.class.getSimpleName(), "delete()",key);
            log.error(msg, e);
            throw new MCProxyException(msg);
        }
    }
    @Override
    public void delete(Collection<String> keys) throws MCProxyException {
        // Deletes run one after another; an exception stops the loop and leaves the remaining keys
        // in place.
        for (String key : keys) {
            this.delete(key);
        }

    }

    @Override
    public void deleteWithNoReply(String key) throws MCProxyException {
        this.getMClient().delete(encodeKey(key));
    }

    @Override
    public boolean existKey(String key) throws MCProxyException {
        try {
            // Fetches the whole value just to test for presence; an absent key and a null value
            // both count as not existing.
            return this.getMClient().get(encodeKey(key)) != null;
        } catch (Exception e) {
            throw new MCProxyException(e);
        }
    }

    @Override
    public Collection<String> getKeys() throws MCProxyException {
        // Key listing is not available here, so this always returns an empty list.
        return new ArrayList<String>();
    }

    @Override
    public MemcachedConfig getMemcachedConfig() {
        return this.config;
    }

    @Override
    public void shutdown() {
        _shutdown(true);
    }

    public void shutdown(boolean deregister) {
        _shutdown(deregister);
    }

    /**
     * The field is cleared under the same lock getMClient uses, so a concurrent caller either gets
     * the old client or builds a new one. The old client is shut down outside the lock, and errors
     * are only logged.
     */
    private void _shutdown(boolean deregister) {
        MemcachedClient client = null;
        synchronized (this) {
            client = this.memcachedClient;
            this.memcachedClient = null;
        }
        try {
            if (client != null)
                client.shutdown();
        } catch (Exception e) {
            log.error("shutdown memcachedClient error.", e);
        }

        if (deregister && this.config.isDaemon()) {
            MCProxyDaemon.deRegister(this);
        }
    }


    @Override
    public void commit() {

    }

    @Override
    public Collection<String> getSubscribeKeys() {
        return null;
    }

    @Override
    public boolean testing() {
        boolean status = false;
        // Reads the field directly rather than through getMClient, so a shut-down proxy reports
        // false without reconnecting.
        MemcachedClient client = this.memcachedClient;
        if (client != null) {
            String tKey = config.getHeartBeatKey();
            int n = 0;
            // Up to three heartbeat writes with no expiry; only an exception causes the 2000 ms
            // pause, while a plain false result retries at once.
            do {
                try {
                    n++;
                    status = client.set(encodeKey(tKey), 0, tKey).get();
                } catch (Exception e) {
                    log.error("test memcacheClient error, key:" + tKey, e);
                    sleepTime(2000);
                }
            } while ((!status) && n < 3);
            if (status) status = this.testServers();
            // Shuts down with deregister false, so the proxy stays registered with the daemon
            // after a failed check.
            if (!status)
                this._shutdown(false);
        }
        return status;
    }
    /**
     * ping memcached server,ip:port
     */
    public boolean testServers(){
        boolean status = false;
        int n=0;
        do {
            n++;
            try {
                // Server list entries are separated by whitespace or commas, for example
                // "hostA:11211, hostB:11211" gives two host:port pairs. Any single failure
                // restarts the whole list, for at most three rounds with 2000 ms pauses.
                String[] vals = config.getServers().trim().split("[\\s,]+");
                for (String h : vals){
                    String[] hostPort = h.split(":");
                    Socket socket = new Socket();
                    socket.connect(new InetSocketAddress(hostPort[0], Integer.parseInt(hostPort[1])));
                    socket.close();
                }
                status = true;
            } catch (Exception e) {
                log.error("test memcached server error", e);
                sleepTime(2000);
            }
        }while ((!status) && n < 3);
        return status;
    }
    private void sleepTime(long time) {
        try {
            // 线程sleep
            Thread.sleep(time);
        } catch (InterruptedException e) {
            log.warn("sleep time error: " + time, e);
            // Restores the interrupt flag so callers further up can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }
    @Override
    public void reconnect() {
        // Deregisters from the daemon; the next operation rebuilds the client and registers it
        // again if daemon mode is on.
        shutdown();

    }
    @Override
    public String pop(String queueName) {

        return null;
    }

    @Override
    public void push(String queueName, String value) {

    }

    @Override
    public long incr(String key, int timeout) {

        // Adds 1, starts a missing key at 0, and passes timeout as the expiry argument of
        // spymemcached's incr.
        return getMClient().incr(encodeKey(key), 1, 0,timeout);
    }

    @Override
    public long decr(String key, int timeout) {

        return getMClient().decr(encodeKey(key), 1, 0,timeout);
    }
}
