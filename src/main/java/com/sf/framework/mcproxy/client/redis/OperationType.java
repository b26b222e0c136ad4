/*
 * The kinds of cache operation: single set, get and batch get.
 */
package com.sf.framework.mcproxy.client.redis;

public enum OperationType {

	SET,

	GET,

	BATCHGET;
}
