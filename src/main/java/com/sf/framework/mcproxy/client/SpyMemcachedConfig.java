package com.sf.framework.mcproxy.client;

public class SpyMemcachedConfig extends MemcachedConfig {
    /**
     * "binary" for the binary protocol, anything else for the text protocol.
     */
    private String protocol = "text";

    /**
     * operation timeout in ms; 0 keeps the connection factory's default.
     */
    private int opTimeout = 0;

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public int getOpTimeout() {
        return opTimeout;
    }

    public void setOpTimeout(int opTimeout) {
        this.opTimeout = opTimeout;
    }
}
