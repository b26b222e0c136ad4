/*
 * Adds xmemcached tuning values to the common MemcachedConfig. XMemcachedClientProxy reads them
 * when it builds its client. The socket buffer sizes, TCP_NODELAY, session idle timeout, op
 * timeout, failure mode and compression threshold are always applied. The merge factor turns merge
 * buffering on or off. The pool size and the four plugin fields replace the library defaults only
 * when positive or non-null.
 */
package com.sf.framework.mcproxy.client;

import net.rubyeye.xmemcached.CommandFactory;
import net.rubyeye.xmemcached.MemcachedSessionLocator;
import net.rubyeye.xmemcached.buffer.BufferAllocator;
import net.rubyeye.xmemcached.transcoders.Transcoder;

public class XMemcachedConfig extends MemcachedConfig {
    /**
     * The receive buffer is 16 KB and the send buffer 8 KB in bytes, passed to the builder as
     * SO_RCVBUF and SO_SNDBUF.
     */
    private int rcvBuffer = 16 * 1024;

    private int sndBuffer = 8 * 1024;

    private boolean tcpNoDelay = false;

    /**
     * Milliseconds, as xmemcached reads it; always passed to the builder.
     */
    private long sessionIdleTimeout = 5000L;

    /**
     * Zero or less disables merge buffering entirely.
     */
    private int mergeFactor = 50;

    /**
     * Milliseconds; it also sets the timeout of incr and decr.
     */
    private int opTimeout = 1000;

    private boolean failureMode = false;

    private int compressionThreshold = 16 * 1024;

    /**
     * Zero, the default, leaves the builder's own pool size.
     */
    private int connectionPoolSize;

    private CommandFactory commandFactory;

    private MemcachedSessionLocator sessionLocator;

    private Transcoder transcoder;

    private BufferAllocator bufferAllocator;

    public int getConnectionPoolSize() {
        return connectionPoolSize;
    }

    public void setConnectionPoolSize(int connectionPoolSize) {
        this.connectionPoolSize = connectionPoolSize;
    }

    public CommandFactory getCommandFactory() {
        return commandFactory;
    }

    public void setCommandFactory(CommandFactory commandFactory) {
        this.commandFactory = commandFactory;
    }

    public MemcachedSessionLocator getSessionLocator() {
        return sessionLocator;
    }

    public void setSessionLocator(MemcachedSessionLocator sessionLocator) {
        this.sessionLocator = sessionLocator;
    }

    public BufferAllocator getBufferAllocator() {
        return bufferAllocator;
    }

    public void setBufferAllocator(BufferAllocator bufferAllocator) {
        this.bufferAllocator = bufferAllocator;
    }

    public Transcoder getTranscoder() {
        return transcoder;
    }

    public void setTranscoder(Transcoder transcoder) {
        this.transcoder = transcoder;
    }

    public int getCompressionThreshold() {
        return compressionThreshold;
    }

    public void setCompressionThreshold(int compressionThreshold) {
        this.compressionThreshold = compressionThreshold;
    }

    public boolean isFailureMode() {
        return failureMode;
    }

    public void setFailureMode(boolean failureMode) {
        this.failureMode = failureMode;
    }

    public int getRcvBuffer() {
        return rcvBuffer;
    }

    public void setRcvBuffer(int rcvBuffer) {
        this.rcvBuffer = rcvBuffer;
    }

    public int getSndBuffer() {
        return sndBuffer;
    }

    public void setSndBuffer(int sndBuffer) {
        this.sndBuffer = sndBuffer;
    }

    public boolean isTcpNoDelay() {
        return tcpNoDelay;
    }

    public void setTcpNoDelay(boolean tcpNoDelay) {
        this.tcpNoDelay = tcpNoDelay;
    }

    public long getSessionIdleTimeout() {
        return sessionIdleTimeout;
    }

    public void setSessionIdleTimeout(long sessionIdleTimeout) {
        this.sessionIdleTimeout = sessionIdleTimeout;
    }

    public int getMergeFactor() {
        return mergeFactor;
    }

    public void setMergeFactor(int mergeFactor) {
        this.mergeFactor = mergeFactor;
    }

    public int getOpTimeout() {
        return opTimeout;
    }

    public void setOpTimeout(int opTimeout) {
        this.opTimeout = opTimeout;
    }
}
