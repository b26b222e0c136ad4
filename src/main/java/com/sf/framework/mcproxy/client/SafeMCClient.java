/*
 * Wraps another MCClient so that most cache and queue calls go through RetryUtil.retry, each as a
 * Callable, with this object as the RetryProxy. RetryUtil reads the retry limit from retryCount(),
 * and may call selectActiveProxy() and reconnectProxy() between attempts. Void operations return
 * null from their Callable, so only the side effect counts. Configuration getters, the monitor,
 * shutdown, testing and reconnect go straight to the wrapped client without retry. The wrapped
 * client is shared state: it must be set, through a constructor or setClient, before any delegated
 * call.
 */
package com.sf.framework.mcproxy.client;

import com.sf.framework.mcproxy.domain.MCProxyException;
import com.sf.framework.mcproxy.monitor.MCProxyMonitor;
import com.sf.framework.mcproxy.util.RetryProxy;
import com.sf.framework.mcproxy.util.RetryUtil;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Callable;

public class SafeMCClient implements MCClient,RetryProxy {

    /**
     * Stays null after the no-argument constructor until setClient is called; every delegating
     * method dereferences it.
     */
    private  MCClient client;
    /**
     * Handed to RetryUtil through retryCount(); with the default Integer.MAX_VALUE, the limit is
     * effectively unbounded unless a constructor or setRetryCount lowers it.
     */
    private int retryCount = Integer.MAX_VALUE; //maximum retry number

    public SafeMCClient(){

    }
    public SafeMCClient(MCClient client){
        this.client=client;
    }

    public SafeMCClient(MCClient client,int retryCount){
        this.client=client;
        this.retryCount=retryCount;
    }
    @Override
    public void commit() {
        // The Callable returns null because commit has no result; retry is used only for its
        // repeat-on-failure behaviour.
        RetryUtil.retry(this, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                client.commit();
                return null;
            }
        });
    }

    @Override
    public boolean existKey(final String key) throws MCProxyException {

        return RetryUtil.retry(this, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return client.existKey(key);
            }
        });
    }

    @Override
    public Collection<String> getKeys() throws MCProxyException {
        return RetryUtil.retry(this, new Callable<Collection<String>>() {
            @Override
            public Collection<String> call() throws Exception {
                return client.getKeys();
            }
        });
    }

    @Override
    public void delete(final Collection<String> keys) throws MCProxyException {
        RetryUtil.retry(this, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                client.delete(keys);
                return null;
            }
        });
    }

    @Override
    public boolean delete(final String key) throws MCProxyException {
       return RetryUtil.retry(this, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return client.delete(key);
            }
        });
    }

    @Override
    public void deleteWithNoReply(final String key) throws MCProxyException {
        RetryUtil.retry(this, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                client.deleteWithNoReply(key);
                return null;
            }
        });
    }

    @Override
    public <T> Map<String, T> get(final Collection<String> keyCollections, final long timeout) throws MCProxyException {
        return  RetryUtil.retry(this, new Callable<Map<String, T>>() {
            @Override
            public Map<String, T> call() throws Exception {
                return client.get(keyCollections,timeout);
            }
        });
    }

    @Override
    public <T> Map<String, T> get(final Collection<String> keyCollections) throws MCProxyException {
        return  RetryUtil.retry(this, new Callable<Map<String, T>>() {
            @Override
            public Map<String, T> call() throws Exception {
                return client.get(keyCollections);
            }
        });
    }

    @Override
    public <T> T get(final String key, final Callable<T> callable) throws MCProxyException {
        return  RetryUtil.retry(this, new Callable<T>() {
            @Override
            public T call() throws Exception {
                return client.get(key,callable);
            }
        });
    }

    @Override
    public <T> T get(final String key) throws MCProxyException {

        return  RetryUtil.retry(this, new Callable<T>() {
            @Override
            public T call() throws Exception {
                return client.get(key);
            }
        });
    }

    /**
     * Handed over without retry, so a fault in the wrapped client reaches the caller directly.
     */
    @Override
    public Object getMemcachedClient() {
        return client.getMemcachedClient();
    }

    @Override
    public MemcachedConfig getMemcachedConfig() {
        return client.getMemcachedConfig();
    }

    @Override
    public MCProxyMonitor getMonitor() {
        return client.getMonitor();
    }

    @Override
    public Collection<String> getSubscribeKeys() {
        return  RetryUtil.retry(this, new Callable<Collection<String>>() {
            @Override
            public Collection<String> call() throws Exception {
                return client.getSubscribeKeys();
            }
        });
    }

    @Override
    public String pop(final String queueName) {
        return  RetryUtil.retry(this, new Callable<String>() {
            @Override
            public String call() throws Exception {
                return client.pop(queueName);
            }
        });
    }

    @Override
    public void push(final String queueName, final String value) {
    RetryUtil.retry(this, new Callable<Boolean>() {
        @Override
        public Boolean call() throws Exception {
            client.push(queueName, value);
            return  null;
        }
    });
    }

    @Override
    public void set(final Map<String, ? extends Serializable> keyvalues, final int exp) {
        RetryUtil.retry(this, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                client.set(keyvalues, exp);
                return  null;
            }
        });
    }

    @Override
    public boolean set(final String key, final int exp, final Serializable value) throws MCProxyException {
        return  RetryUtil.retry(this, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return client.set(key,exp,value);
            }
        });

    }

    @Override
    public void setWithNoReply(final String key, final int exp, final Serializable value) throws MCProxyException {
        RetryUtil.retry(this, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                client.setWithNoReply(key,exp,value);
                return  null;
            }
        });
}

    /**
     * Not retried, so a second shutdown attempt is never made here.
     */
    @Override
    public void shutdown() {
        client.shutdown();
    }

    @Override
    public boolean testing() {
     // Runs once with no retry; a SpyMemcachedClientProxy already repeats its own heartbeat
     // internally.
     return    client.testing();
    }

    @Override
    public void reconnect() {
    client.reconnect();
}

    @Override
    public long incr(final String key, final int timeout) {
        return RetryUtil.retry(this, new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                return client.incr(key, timeout);
            }
        });
    }

    @Override
    public long decr(final String key, final int timeout) {
        return RetryUtil.retry(this, new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                return client.decr(key, timeout);
            }
        });
    }

    /**
     * Replaces the delegate for all later calls, including callables created after this point,
     * because each one reads the field when it runs.
     */
    public void setClient(MCClient client){
        this.client=client;
    }

    public void setRetryCount(int retryCount){
        this.retryCount=retryCount;
    }
    @Override
    public int retryCount() {
        return retryCount;
    }

    @Override
    public boolean selectActiveProxy() {
        return false;
    }

    /**
     * Uses testing() as the reconnect step: for a SpyMemcachedClientProxy a failed heartbeat shuts
     * down its memcached client, and the next delegated call then builds a fresh one lazily.
     */
    @Override
    public void reconnectProxy() {
        client.testing();
    }
}
