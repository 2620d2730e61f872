/*
 * Wraps a commons-pool2 GenericObjectPool behind calls that take a log index. init must run first,
 * because pool stays null until it builds the pool from the factory and config. getResource
 * borrows an object and returnResource gives a healthy one back. returnBrokenResource invalidates
 * a failed object so the factory destroys it, and destroy closes the pool.
 */
package com.ralvalor.rpcstubpool;

import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RPC客户端连接池
 */
public class RpcStubPool<T> {

    private static Logger logger = LoggerFactory.getLogger(RpcStubPool.class);

    private GenericObjectPool<T> pool = null;

    /**
     *  【概要】      初始化连接池
     *  @param logIndex 日志标识
     *  @param config 连接池参数
     *  @param factory 创建连接的工厂
     *  @return        成功时返回true
     */
    @SuppressWarnings("unchecked")
    public boolean init(long logIndex, RpcStubPoolConfig config, PooledObjectFactory<T> factory) {
        String logFlag = "RpcStubPool.init";
        try {
            // Any exception while building the pool is logged and reported as false rather than
            // thrown.
            pool = new GenericObjectPool<T>(factory, config);
            return true;
        } catch (Exception e) {
            logger.warn("[lid:{}] [{}] exception happened! detail:\n{}", logIndex, logFlag, e);
            return false;
        }
    }

    /**
     *  【概要】      从连接池取出连接，最多等待maxWait毫秒，失败时抛出异常
     *  @param logIndex 日志标识
     */
    public T getResource(long logIndex) throws Exception {
        // logIndex is not used here. A borrow failure, such as a timeout or the factory failing to
        // connect, reaches the caller as an exception.
        return pool.borrowObject();
    }

    /**
     *  【概要】      把用完的连接还给连接池
     *  @param logIndex 日志标识
     */
    public void returnResource(long logIndex, T resource) {
        pool.returnObject(resource);
    }

    /**
     *  【概要】      销毁出错的连接，resource为null时不做任何事
     *  @param logIndex 日志标识
     */
    public void returnBrokenResource(long logIndex, T resource) {
        String logFlag = "RpcStubPool.returnBrokenResource";
        if (resource == null) {
            return;
        }
        try {
            // Invalidating makes the pool destroy the object through its factory, which closes the
            // transport, so the object is never lent out again.
            pool.invalidateObject(resource);
        } catch (Exception e) {
            logger.warn("[lid:{}] [{}] exception happened! detail:\n{}", logIndex, logFlag, e);
        }
    }

    /**
     *  【概要】      销毁连接池
     *  @param logIndex 日志标识
     */
    public void destroy(long logIndex) {
        String logFlag = "RpcStubPool.destroy";
        logger.info("[lid:{}] [{}] destroy rpcstubpool", logIndex, logFlag);
        pool.close();
    }
}
