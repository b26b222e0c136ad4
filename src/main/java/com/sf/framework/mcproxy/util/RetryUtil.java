/*
 * Runs a task through a RetryProxy until it succeeds, logging each failure and then either
 * reconnecting and pausing or, once the retry budget is spent, switching proxy or giving up with
 * MCProxyException.
 */
package com.sf.framework.mcproxy.util;

import com.sf.framework.mcproxy.domain.MCProxyException;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 带重试机制的服务调用模板类
 */
public class RetryUtil {

  private static Logger logger = LoggerFactory.getLogger(RetryUtil.class);

  public static <T> T retry(RetryProxy proxy, Callable<T> callable){
    T result = null;
    boolean succ = false;
    int retryCount = proxy.retryCount();

    while(!succ){
      try{
        result = callable.call();
        succ = true;
      }catch (Exception e){
        logger.error("task run error!", e);
        // With retryCount 3, the first two failures reconnect and wait; the third and every later
        // failure asks for another proxy instead.
        if (--retryCount <= 0){
          if (!proxy.selectActiveProxy()){
            throw new MCProxyException(e);
          }
        }else{
          proxy.reconnectProxy();
          sleep();
        }
      }
    }

    return result;
  }

  private static void sleep(){
    try{
      Thread.sleep(500L);
    }catch (InterruptedException iex){
      logger.error("wait interrupted.", iex);
      // Restores the interrupt flag so callers can still see it.
      Thread.currentThread().interrupt();
    }
  }
}
