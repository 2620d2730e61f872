/*
 * Adds the older setter names maxActive and maxWait on top of commons-pool2's config. They forward
 * to setMaxTotal and to setMaxWait, with milliseconds turned into a Duration.
 */
package com.ralvalor.rpcstubpool;

import java.time.Duration;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

/**
 * RPC连接池参数。在commons-pool2的参数之外只补上GenAccountClient使用的旧名称。
 */
@SuppressWarnings("rawtypes")
public class RpcStubPoolConfig extends GenericObjectPoolConfig {

    /**
     *  @param maxActive 连接池的最大连接数
     */
    public void setMaxActive(int maxActive) {
        setMaxTotal(maxActive);
    }

    /**
     *  @param maxWait 取连接时的最长等待时间，单位毫秒
     */
    public void setMaxWait(long maxWait) {
        setMaxWait(Duration.ofMillis(maxWait));
    }
}
