/*
 * Adapts an xmemcached MemcachedClient to the MCClient interface. The client is built from an
 * XMemcachedConfig, either in the constructor or lazily on first use through getMClient(). Each
 * operation can Base64-encode its keys. The library's checked exceptions are logged and rethrown
 * as MCProxyException. Shutdown clears the shared volatile client field, so the next operation
 * builds a fresh client. That rebuild also re-registers with MCProxyDaemon when the config asks
 * for it. testing() runs a heartbeat write and a TCP probe and shuts the client down if either
 * fails.
 */
package com.sf.framework.mcproxy.client;

import com.google.code.yanf4j.core.impl.StandardSocketOption;
import com.sf.framework.mcproxy.domain.MCProxyException;
import com.sf.framework.mcproxy.monitor.MCProxyDaemon;
import com.sf.framework.mcproxy.monitor.MCProxyMonitor;
import com.sf.framework.mcproxy.monitor.XMemcachedProxyMonitor;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeoutException;

import net.rubyeye.xmemcached.KeyIterator;
import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.MemcachedClientBuilder;
import net.rubyeye.xmemcached.XMemcachedClientBuilder;
import net.rubyeye.xmemcached.exception.MemcachedException;
import net.rubyeye.xmemcached.utils.AddrUtil;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XMemcachedClientProxy implements MCClient {
    private static final Logger log = LoggerFactory.getLogger(XMemcachedClientProxy.class);
    /**
     * Default settings are used by the no-argument constructor; the other constructor replaces
     * this object before building the client.
     */
    private XMemcachedConfig config = new XMemcachedConfig();

    /**
     * Replaced on every client build, so after a rebuild it watches the newest client; _shutdown
     * does not clear it.
     */
    private MCProxyMonitor monitor;
    public MCProxyMonitor getMonitor(){
        return this.monitor;
    }

    @Override
    public Object getMemcachedClient(){
        return getMClient();
    }

    /**
     * Double-checked locking: the unsynchronized read of the volatile field covers the common
     * case, and the lock makes sure only one thread runs initMemcachedClient while the field is
     * null, for example after _shutdown.
     */
    private MemcachedClient getMClient() {
        MemcachedClient client = memcachedClient;
        if(client == null) {
            synchronized (this) {
                if(memcachedClient == null) {
                    memcachedClient = initMemcachedClient();
                }
                client = memcachedClient;
            }
        }
        return client;
    }
    
    public XMemcachedClientProxy() {
    }
    
    /**
     * Builds the client eagerly, so bad server addresses or connection errors surface here as
     * MCProxyException rather than on the first operation.
     */
    public XMemcachedClientProxy(XMemcachedConfig mcc) {
        this.config = mcc;
        memcachedClient = initMemcachedClient();
    }

    /**
     * Optional plugins are set only when present, so a null plugin or a pool size of zero leaves
     * the builder's own default. Socket buffers, TCP_NODELAY and the session idle timeout are
     * always applied. Any build failure is wrapped in MCProxyException.
     */
    private MemcachedClient initMemcachedClient() {
        MemcachedClientBuilder builder = new XMemcachedClientBuilder(AddrUtil.getAddresses(config.getServers()));

        if(config.getBufferAllocator()!=null){
            builder.setBufferAllocator(config.getBufferAllocator());
        }
        if(config.getCommandFactory()!=null){
            builder.setCommandFactory(config.getCommandFactory());
        }

        if(config.getSessionLocator()!=null){
            builder.setSessionLocator(config.getSessionLocator());
        }

        if(config.getTranscoder()!=null){
            builder.setTranscoder(config.getTranscoder());
        }

        if(config.getConnectionPoolSize()>0) {
            builder.setConnectionPoolSize(config.getConnectionPoolSize());
        }

        builder.setSocketOption(StandardSocketOption.SO_RCVBUF, config.getRcvBuffer());
        builder.setSocketOption(StandardSocketOption.SO_SNDBUF, config.getSndBuffer());
        builder.setSocketOption(StandardSocketOption.TCP_NODELAY, config.isTcpNoDelay());
        builder.getConfiguration().setSessionIdleTimeout(config.getSessionIdleTimeout());

        try {
            MemcachedClient memcachedClient = builder.build();
            // A merge factor of zero or less turns merge-buffer optimisation off; for example, the
            // default of 50 turns it on with factor 50.
            if(config.getMergeFactor() <= 0) {
                //不启用合并缓冲优化
                memcachedClient.setOptimizeMergeBuffer(false);
            } else {
                memcachedClient.setOptimizeMergeBuffer(true);
                memcachedClient.setMergeFactor(config.getMergeFactor());
            }


            memcachedClient.setOpTimeout(config.getOpTimeout());
            memcachedClient.getTranscoder().setCompressionThreshold(config.getCompressionThreshold());
            memcachedClient.setFailureMode(config.isFailureMode());


            // The monitor and the daemon registration happen on every build, including lazy
            // rebuilds after shutdown.
            this.monitor = new XMemcachedProxyMonitor(memcachedClient);

            if(config.isDaemon()) {
                MCProxyDaemon.register(this);
            }
            return memcachedClient;
        }catch(Exception e) {
            throw new MCProxyException(e);
        }
    }


    /**
     * With Base64 on, the key "ab" is sent as "YWI=". getBytes() uses the platform default
     * charset, so encoding and decoding must run with the same charset to round-trip.
     */
    private String encodeKey(String k) {
        if(false==config.isConvertToBase64()) {
            return k;
        }

        return new String(Base64.encodeBase64(k.getBytes()));
    }

    /**
     * Reverses encodeKey for keys read back from the servers in getKeys.
     */
    private String decodeKey(String k) {
        if(false==config.isConvertToBase64()) {
            return k;
        }

        return new String(Base64.decodeBase64(k));
    }

    @Override
    public boolean set(String key, int exp, Serializable v) throws MCProxyException {
        // Each pass either returns or throws, so the body runs once.
        while(true) {
            try {
                return getMClient().set(encodeKey(key), exp, v);
            } catch (TimeoutException e) {
                // The message carries the original, unencoded key and the value; the cause is
                // logged here but not attached to the thrown exception.
                String errmsg = MCProxyException.format(MCProxyException.TIME_OUT_ERROR,
                        XMemcachedClientProxy.class.getSimpleName(), "set()", key, v);
                log.error(errmsg, e);
                throw new MCProxyException(errmsg);
            } catch (InterruptedException e) {
                String errmsg = MCProxyException.format(MCProxyException.INTERRUPTED_ERROR,
                        XMemcachedClientProxy.class.getSimpleName(), "set()", key, v);
                log.error(errmsg, e);
                throw new MCProxyException(errmsg);
            } catch (MemcachedException e) {
                String errmsg = MCProxyException.format(MCProxyException.XMEMCACHED_ERROR,
                        XMemcachedClientProxy.class.getSimpleName(), "set()", key, v);
                log.error(errmsg, e);
                throw new MCProxyException(errmsg);
            }
        }
    }

    @Override
    public void set(Map<String, ? extends Serializable> map, int exp) {
        Iterator<? extends Entry<String, ? extends Serializable>> iter = map.entrySet().iterator();
        while(iter.hasNext()) {
            Entry<String, ? extends Serializable> entry = iter.next();
            set(entry.getKey(), exp, entry.getValue());
        }
    }

    /**
     * No TimeoutException catch, because no reply is awaited; a successful call says nothing about
     * whether the server stored the value.
     */
    @Override
    public void setWithNoReply(String key, int exp, Serializable v)
            throws MCProxyException {

        while(true) {
            try {
                getMClient().setWithNoReply(encodeKey(key), exp, v);
                return;
            } catch (InterruptedException e) {
                String errmsg = MCProxyException.format(MCProxyException.INTERRUPTED_ERROR,
                        XMemcachedClientProxy.class.getSimpleName(), "setWithNoReply()", key, v);
                log.error(errmsg, e);
                throw new MCProxyException(errmsg);
            } catch (MemcachedException e) {
                String errmsg = MCProxyException.format(MCProxyException.XMEMCACHED_ERROR,
                        XMemcachedClientProxy.class.getSimpleName(), "setWithNoReply()", key, v);
                log.error(errmsg, e);
                throw new MCProxyException(errmsg);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) throws MCProxyException {
        while(true) {
            try {
                return (T) getMClient().get(encodeKey(key));
            } catch (TimeoutException e) {
                String errmsg = MCProxyException.format(MCProxyException.TIME_OUT_ERROR,
                        XMemcachedClientProxy.class.getSimpleName(), "get()", key, "");
                log.error(errmsg, e);
                throw new MCProxyException(errmsg);
            } catch (InterruptedException e) {
                String errmsg = MCProxyException.format(MCProxyException.INTERRUPTED_ERROR,
                        XMemcachedClientProxy.class.getSimpleName(), "get()", key, "");
                log.error(errmsg, e);
                throw new MCProxyException(errmsg);
            } catch (MemcachedException e) {
                String errmsg = MCProxyException.format(MCProxyException.XMEMCACHED_ERROR,
                        XMemcachedClientProxy.class.getSimpleName(), "get()", key, "");
                log.error(errmsg, e);
                throw new MCProxyException(errmsg);
            }
        }
    }

    /**
     * 只有get结果为空时才会调用call(),并按配置的过期时间写入memcached
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String key, Callable<T> callable) throws MCProxyException {
        // A cached null cannot be told apart from a miss, so a key whose value is absent reaches
        // the callable on every call. MCProxyException from the nested set is rethrown unchanged;
        // other callable failures are wrapped without their cause.
        Object obj = get(key);
        if(null == obj) {
            try {
                obj = callable.call();

                //cc没有同步，因此可能会有多处同时进行cc并发起set
                setWithNoReply(key, config.getExp(), (Serializable)obj);
            } catch (MCProxyException e) {
                throw e;
            } catch (Exception e) {
                String errmsg = String.format("%s.%s error.Key: %s;",
                        XMemcachedClientProxy.class.getSimpleName(), "get()", key);
                log.error(errmsg, e);
                throw new MCProxyException(errmsg);
            }
        }
        return (T) obj;
    }
    
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public <T> Map<String, T> get(Collection<String> keyCollections)
            throws MCProxyException {

        // Calling getMClient() here may build the client, and the client's current op timeout
        // becomes the batch timeout.
        return get(keyCollections, getMClient().getOpTimeout());
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> Map<String, T> get(Collection<String> keyCollections, long timeout) throws MCProxyException {
        while(true) {
            try {
                // Without Base64 the caller's collection is passed through as is.
                Collection<String> encodeKeyCollections = keyCollections;

                if(config.isConvertToBase64()) {
                    encodeKeyCollections = new ArrayList<String>(keyCollections.size());
                    Iterator<String> iter = keyCollections.iterator();
                    while(iter.hasNext()) {
                        String key = iter.next();
                        encodeKeyCollections.add(encodeKey(key));
                    }
                }

                Map<String, Object> objMap = getMClient().get(encodeKeyCollections, timeout);
                // The server's map is keyed by encoded keys, so each original key is re-encoded to
                // look up its value. Keys with no value are left out, and duplicate input keys
                // collapse to one entry. A null map from the client is returned unchanged.
                if(config.isConvertToBase64() && null!=objMap) {
                    Map<String, Object> decodeObjMap = new HashMap<String, Object>(objMap.size());
                    Iterator<String> iter = keyCollections.iterator();
                    while(iter.hasNext()) {
                        String key = iter.next();
                        Object o = objMap.get(encodeKey(key));
                        if(null!=o) {
                            decodeObjMap.put(key, o);
                        }
                    }

                    return (Map<String, T>) decodeObjMap;
                }

                return (Map<String, T>) objMap;
            } catch (TimeoutException e) {
                // Only the key count is logged, since a batch can hold many keys; a null
                // collection is reported as size 0.
                String errmsg = String.format("%s.%s time out.keyCollections size: %d;",
                        XMemcachedClientProxy.class.getSimpleName(), "get()",
                        null == keyCollections ? 0 : keyCollections.size());
                log.error(errmsg, e);
                throw new MCProxyException(errmsg);
            } catch (InterruptedException e) {
                String errmsg = String.format("%s.%s error(a thread is waiting, sleeping, or otherwise occupied).keyCollections size: %d;",
                        XMemcachedClientProxy.class.getSimpleName(), "get()",
                        null == keyCollections ? 0 : keyCollections.size());
                log.error(errmsg, e);
                throw new MCProxyException(errmsg);
            } catch (MemcachedException e) {
                String errmsg = String.format("%s.%s error.keyCollections size: %d;",
                        XMemcachedClientProxy.class.getSimpleName(), "get()",
                        null == keyCollections ? 0 : keyCollections.size());
                log.error(errmsg, e);
                throw new MCProxyException(errmsg);
            }
        }
    }

    @Override
    public boolean delete(String key) throws MCProxyException {
        while(true) {
            try {
                return getMClient().delete(encodeKey(key));
            } catch (TimeoutException e) {
                String errmsg = String.format("%s.%s time out when delete key %s.",
                        XMemcachedClientProxy.class.getSimpleName(), "delete()", key);
                log.error(errmsg, e);
                throw new MCProxyException(errmsg);
            } catch (InterruptedException e) {
                String errmsg = String.format("%s.%s error(a thread is waiting, sleeping, or otherwise occupied) when delete key %s.",
                        XMemcachedClientProxy.class.getSimpleName(), "delete()", key);
                log.error(errmsg, e);
                throw new MCProxyException(errmsg);
            } catch (MemcachedException e) {
                String errmsg = String.format("%s.%s error when delete key %s.",
                        XMemcachedClientProxy.class.getSimpleName(), "delete()", key);
                log.error(errmsg, e);
                throw new MCProxyException(errmsg);
            }
        }
    }
    

    @Override
    public void delete(Collection<String> keyCollection) throws MCProxyException {
        String key = null;
        Iterator<String> iter = keyCollection.iterator();
        while(iter.hasNext()) {
            key = iter.next();
            delete(key);
        }
    }
    
    @Override
    public void deleteWithNoReply(String key) throws MCProxyException {
        while(true) {
            try {
                getMClient().deleteWithNoReply(encodeKey(key));
                return;
            }  catch (InterruptedException e) {
                String errmsg = String.format("%s.%s error(a thread is waiting, sleeping, or otherwise occupied) when delete key %s.",
                        XMemcachedClientProxy.class.getSimpleName(), "deleteWithNoReply()", key);
                log.error(errmsg, e);
                throw new MCProxyException(errmsg);
            } catch (MemcachedException e) {
                String errmsg = String.format("%s.%s error when delete key %s.",
                        XMemcachedClientProxy.class.getSimpleName(), "deleteWithNoReply()", key);
                log.error(errmsg, e);
                throw new MCProxyException(errmsg);
            }
        }
    }
    
    /**
     * A stored value of null counts as absent. Every failure, including a timeout, is wrapped in
     * MCProxyException.
     */
    @Override
    public boolean existKey(String key) throws MCProxyException {
        try {
            return null != getMClient().get(encodeKey(key));
        } catch (Exception e) {
            throw new MCProxyException(e);
        }
    }
    
    @Override
    public Collection<String> getKeys() throws MCProxyException {
        Collection<String> keyCollection = new ArrayList<String>();
        try {
            MemcachedClient mc = getMClient();
            // Walks every available server's key iterator and decodes each non-null key; the
            // result can be large because no limit applies.
            Collection<InetSocketAddress> serverCollection = mc.getAvaliableServers();
            for(InetSocketAddress socketAddress : serverCollection) {
                KeyIterator keyIterator = mc.getKeyIterator(socketAddress);
                while(keyIterator.hasNext()) {
                    String key = keyIterator.next();
                    if(null != key) {
                        keyCollection.add(decodeKey(key));
                    }
                }
            }
        } catch (Exception e) {
            throw new MCProxyException(e);
        }
        
        return keyCollection;
    }
    
    /**
     * Stops across all servers once max keys have been collected. For example, with max 3 and two
     * servers holding two keys each, it returns both keys of the first server and one of the
     * second. When max is zero or negative, the first key found is still added before the check,
     * so at most one key is returned.
     */
    public Collection<String> getKeys(int max) throws MCProxyException {
        int maxDown = max;
        Collection<String> keyCollection = new ArrayList<String>();
        try {
            MemcachedClient mc = getMClient();
            Collection<InetSocketAddress> serverCollection = mc.getAvaliableServers();
            X_LOOP:
            for(InetSocketAddress socketAddress : serverCollection) {
                KeyIterator keyIterator = mc.getKeyIterator(socketAddress);
                while(keyIterator.hasNext()) {
                    String key = keyIterator.next();
                    if(null != key) {
                        keyCollection.add(decodeKey(key));
                        maxDown--;
                        if(maxDown <= 0) {
                            break X_LOOP;
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new MCProxyException(e);
        }
        
        return keyCollection;
    }
    
    @Override
    public MemcachedConfig getMemcachedConfig() {
        return this.config;
    }

    @Override
    public void shutdown() {
        _shutdown(true);
    }

    public void shutdown(boolean isCleanRegister) {
        _shutdown(isCleanRegister);
    }


    /**
     * Must stay volatile so the unsynchronized read in getMClient sees a fully built client or
     * null.
     */
    private volatile MemcachedClient memcachedClient;

    /**
     * Swaps the field to null under the lock, so concurrent callers either use the old client or
     * build a new one. The slow library shutdown runs outside the lock, and its errors are only
     * logged. With isCleanRegister false, the daemon keeps this proxy registered.
     */
    private void _shutdown(boolean isCleanRegister) {
        MemcachedClient tmpMc = null;
        synchronized (this) {
            tmpMc = memcachedClient;
            memcachedClient = null;
        }
        try {
            if(null != tmpMc) {
                tmpMc.shutdown();
            }
        } catch (Exception e) {
            log.error("shutdown memcachedClient error.", e);
        }
        if(isCleanRegister) {
            if(config.isDaemon()) {
                MCProxyDaemon.deRegister(this);
            }
        }
    }

    @Override
    public void commit() {
        //Not implement
    }

    /**
     * Returns null, not an empty collection, so callers must check for null.
     */
    @Override
    public Collection<String> getSubscribeKeys() {
        return null;
    }

    /**
     * Reads the field directly instead of calling getMClient, so a shut-down proxy reports false
     * without rebuilding. The heartbeat write is tried up to three times, with a two-second pause
     * after each failure. The server probe runs only after a successful write, and any failure
     * shuts the client down while keeping the daemon registration.
     */
    public boolean testing() {
        boolean isOK = false;
        MemcachedClient memcachedClient = this.memcachedClient;
        if(null != memcachedClient) {
            int tryCount = 0;
            String key = config.getHeartBeatKey();
            while(tryCount++ < 3 && !isOK) {
                try {
                    isOK = memcachedClient.set(encodeKey(key), 0, key);
                } catch (Exception e) {
                    log.error("test memcacheClient error, key:" + key, e);
                    sleepTime(2 * 1000);
                }
            }
            if(isOK) {
                isOK = testServers();
            }
            if(!isOK) {
                _shutdown(false);
            }
        }
        return isOK;
    }

    /**
     * Opens and closes a plain TCP connection to every configured server. A failure on any server
     * repeats the whole list, up to three attempts with a two-second pause after each failure.
     */
    public boolean testServers() {
        boolean isOK = false;
        int tryCount = 0;
        while(tryCount++ < 3 && !isOK) {
            try {
                // Expects servers separated by single spaces, each written as host:port, for
                // example "h1:11211 h2:11211"; a missing port throws and counts as a failed
                // attempt.
                String[] arr = config.getServers().split(" ");
                for(String server: arr) {
                    String[] hostPort = server.split(":");
                    Socket socket = new Socket();
                    socket.connect(new InetSocketAddress(hostPort[0], Integer.parseInt(hostPort[1])));
                    socket.close();
                }
                isOK = true;
            } catch (Exception e) {
                log.error("test memcached server error", e);
                sleepTime(2 * 1000);
            }
        }
        return isOK;
    }

    /**
     * Re-sets the interrupt flag after an interrupted sleep, so callers further up can still see
     * the interrupt.
     */
    private void sleepTime(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            log.warn("sleep time error: " + String.valueOf(time), e);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Only shuts down and deregisters; the next operation rebuilds the client through getMClient,
     * which registers with the daemon again.
     */
    @Override
    public void reconnect() {
        shutdown();
    }

    /**
     * Not supported by this client: returns null for every key.
     */
    @Override
    public String pop(String key) {
        return null;
    }

    @Override
    public void push(String key, String value) {
        //not implement
    }

    /**
     * Adds 1, stores 0 if the key is absent, and uses the configured op timeout and the given
     * expiry; every failure is wrapped in MCProxyException.
     */
    @Override
    public long incr(String key, int exp){
        try {
            return getMClient().incr(encodeKey(key),1,0,config.getOpTimeout(),exp);
        } catch (Exception e) {
            throw new MCProxyException(e);
        }
    }

    /**
     * Same as incr but subtracts 1, with the same absent-key, timeout and failure handling.
     */
    @Override
    public long decr(String key, int exp){
        try {
            return getMClient().decr(encodeKey(key),1,0,config.getOpTimeout(),exp);
        } catch (Exception e) {
            throw new MCProxyException(e);
        }
    }
}
