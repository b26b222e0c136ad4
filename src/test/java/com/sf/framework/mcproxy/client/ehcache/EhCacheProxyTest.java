package com.sf.framework.mcproxy.client.ehcache;

import static org.junit.Assert.*;

import net.sf.ehcache.CacheException;

import org.junit.Test;

public class EhCacheProxyTest {

    /** the cache asks for an off-heap store, which only the licensed enterprise edition has. */
    @Test
    public void openSourceEditionRefusesTheOffHeapStore() {
        EhCacheProxy proxy = new EhCacheProxy();
        try {
            // the refusal surfaces on the first set, as a CacheException whose message must carry
            // that text.
            proxy.set("k", 0, "v");
            fail("the off-heap store needs the enterprise edition");
        } catch (CacheException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("You must use an enterprise version of Ehcache"));
        }
    }
}
