/*
 * Pairs a pooled RPC client with the transport it talks over. The transport is package-private, so
 * the pool's factory can check and close it while callers reach only the client.
 */
package com.ralvalor.rpcstubpool;

import org.apache.thrift.transport.TTransport;

/**
 * 连接池中的一个RPC客户端，以及它所使用的连接。
 */
public class RpcClientInfo<T> {

    private final T client;
    final TTransport transport;

    RpcClientInfo(T client, TTransport transport) {
        this.client = client;
        this.transport = transport;
    }

    public T getClient() {
        return client;
    }
}
