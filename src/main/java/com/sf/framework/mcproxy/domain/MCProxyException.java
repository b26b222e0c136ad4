/*
 * Unchecked exception for proxy errors, with message templates that are filled in through format.
 */
package com.sf.framework.mcproxy.domain;

import java.io.Serializable;

public class MCProxyException extends RuntimeException{
	private static final long serialVersionUID = 1L;
	public static String TIME_OUT_ERROR = "%s.%s time out.Key: %s;Value:%s;";
	public static String INTERRUPTED_ERROR = "%s.%s error(a thread is waiting, sleeping, or otherwise occupied).Key: %s;Value:%s;";
	public static String XMEMCACHED_ERROR = "%s.%s error.Key: %s;Value:%s;";
	
	/**
	 * Each template takes class name, method, key and value in that order; for example,
	 * TIME_OUT_ERROR with X, get, k and 1 yields "X.get time out.Key: k;Value:1;".
	 */
	public static String format(String format, String className, String method, String key, Serializable value){
		return String.format(format, className, method, key, value);		
	}
	
	public MCProxyException() {
	}

	public MCProxyException(String message) {
		super(message);
	}

	public MCProxyException(String message, Throwable cause) {
		super(message, cause);
	}

	public MCProxyException(Throwable cause) {
		super(cause);
	}


}
