package com.sf.framework.mcproxy.util;

/**
 * 带重试机制的代理
 */
public interface RetryProxy {

  /**
   * 定义最大重试次数
   * @return
   */
  int retryCount();

  /**
   * 选择可重连的代理客户端
   * @return
   */
  boolean selectActiveProxy();

  /**
   * 重新连接当前客户端
   */
  void reconnectProxy();
}
