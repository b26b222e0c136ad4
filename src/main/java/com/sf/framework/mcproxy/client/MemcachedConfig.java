/*
 * Holds one memcached connection's settings as plain mutable properties with defaults; the mix
 * clients read their retry count from the active client's instance of it.
 */
package com.sf.framework.mcproxy.client;

public class MemcachedConfig {

	/**
	 * 500-9500,127.0.0.1-127.0.0.8<br>
	 * 500-9500,host1.example-host8.example
	 */
	private String servers;

	private String heartBeatKey = "heartBeatKey";

	/**
	 * Defaults to 3; MixSingleOperClient and MixBothOperClient return this from retryCount, taken
	 * from whichever client is active at the time.
	 */
	private Integer retryCountWhenFail = 3;

	private Integer sleepTimeWhenFail = 50;// ms

	private Integer exp = 0;
	
	private boolean convertToBase64;
	
	/**
	 * Defaults to true; MixClientProxy sets it to false on each member client it takes over, and
	 * deregisters only clients still marked true.
	 */
	private boolean daemon = true;

	public Integer getSleepTimeWhenFail() {
		return sleepTimeWhenFail;
	}

	public void setSleepTimeWhenFail(Integer sleepTimeWhenFail) {
		this.sleepTimeWhenFail = sleepTimeWhenFail;
	}

	public Integer getExp() {
		return exp;
	}

	public void setExp(Integer exp) {
		this.exp = exp;
	}

	public Integer getRetryCountWhenFail() {
		return retryCountWhenFail;
	}

	public void setRetryCountWhenFail(Integer retryCountWhenFail) {
		this.retryCountWhenFail = retryCountWhenFail;
	}

	public String getServers() {
		return servers;
	}

	public void setServers(String servers) {
		this.servers = servers;
	}

	public String getHeartBeatKey() {
		return heartBeatKey;
	}
	public void setHeartBeatKey(String heartBeatKey) {
		this.heartBeatKey = heartBeatKey;
	}
	public boolean isConvertToBase64() {
		return convertToBase64;
	}
	public void setConvertToBase64(boolean convertToBase64) {
		this.convertToBase64 = convertToBase64;
	}

	public void setDaemon(boolean daemon) {
		this.daemon = daemon;
	}

	public boolean isDaemon() {
		return daemon;
	}
}
