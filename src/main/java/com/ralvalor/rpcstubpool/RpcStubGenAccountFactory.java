/*
 * Lets a commons-pool2 pool make and dispose of GenAccountService clients. create opens a socket
 * to host and port with the timeout, framing it when serverMode is 3 or more, and binds a
 * binary-protocol client to it. wrap hands that pair to the pool. validateObject reports whether
 * the pair's transport is still open, and destroyObject closes it.
 */
package com.ralvalor.rpcstubpool;

import com.ralvalor.genaccount.client.start.GenAccountService;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.layered.TFramedTransport;

/**
 * 为连接池创建、检查和销毁GenAccount服务的RPC客户端。
 */
public class RpcStubGenAccountFactory
        extends BasePooledObjectFactory<RpcClientInfo<GenAccountService.Client>> {

    private final String host;
    private final int port;
    private final int serverMode;
    private final int timeout;

    /**
     *  @param host 服务端地址
     *  @param port 服务端端口
     *  @param serverMode 服务端模式，3及以上为非阻塞服务端，使用TFramedTransport
     *  @param timeout 连接超时，单位毫秒
     */
    public RpcStubGenAccountFactory(String host, int port, int serverMode, int timeout) {
        this.host = host;
        this.port = port;
        this.serverMode = serverMode;
        this.timeout = timeout;
    }

    @Override
    public RpcClientInfo<GenAccountService.Client> create() throws Exception {
        TTransport transport = new TSocket(host, port, timeout);
        // The framing must match the server. In the test, serverMode 1 against the nonblocking
        // server makes the call fail, and its connection is then destroyed.
        if (serverMode >= 3) {
            transport = new TFramedTransport(transport);
        }
        // Opening here means a server that is not listening makes create throw, so the borrow
        // fails instead of handing out a dead client.
        transport.open();
        return new RpcClientInfo<GenAccountService.Client>(
                new GenAccountService.Client(new TBinaryProtocol(transport)), transport);
    }

    @Override
    public PooledObject<RpcClientInfo<GenAccountService.Client>> wrap(
            RpcClientInfo<GenAccountService.Client> client) {
        return new DefaultPooledObject<RpcClientInfo<GenAccountService.Client>>(client);
    }

    @Override
    public boolean validateObject(PooledObject<RpcClientInfo<GenAccountService.Client>> p) {
        return p.getObject().transport.isOpen();
    }

    @Override
    public void destroyObject(PooledObject<RpcClientInfo<GenAccountService.Client>> p) {
        p.getObject().transport.close();
    }
}
