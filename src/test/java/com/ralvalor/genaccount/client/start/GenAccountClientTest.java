/*
 * Tests GenAccountClient end to end against GenAccountStubServer, which runs on a nonblocking
 * Thrift server at a free local port. Each test gets a fresh server and a client whose init has
 * succeeded, and stop shuts the client, stops the server and joins its thread. Besides return
 * values, the tests read the client's private pool by reflection. That shows whether a connection
 * was given back (none active, one idle) or destroyed after a failed call.
 */
package com.ralvalor.genaccount.client.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralvalor.genaccount.client.common.DefaultValues;
import com.ralvalor.genaccount.stub.GenAccountStubServer;
import com.ralvalor.rpcstubpool.RpcClientInfo;
import com.ralvalor.rpcstubpool.RpcStubPool;
import com.ralvalor.rpcstubpool.RpcStubPoolConfig;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.thrift.TApplicationException;
import org.apache.thrift.server.TNonblockingServer;
import org.apache.thrift.transport.TNonblockingServerSocket;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Goes through GenAccountClient as a caller uses it, against the GenAccount stand-in of stubs/.
 */
class GenAccountClientTest {

    private static final String CALLER = "GenAccountClientTest";
    private static final int TYPE = 1;

    private TNonblockingServer server;
    private Thread serving;
    private int port;
    private GenAccountClient client;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system choose a free port, and getPort reads it back so the client can
        // connect to it.
        TNonblockingServerSocket socket =
                new TNonblockingServerSocket(new InetSocketAddress("localhost", 0));
        port = socket.getPort();
        server = GenAccountStubServer.create(socket);
        serving = new Thread(server::serve);
        serving.start();
        // serve blocks on its own thread. Waiting until isServing is true keeps the client's first
        // calls from racing the server's startup.
        while (!server.isServing()) {
            Thread.sleep(10);
        }
        client = new GenAccountClient("localhost", port);
        assertTrue(client.init());
    }

    @AfterEach
    void stop() throws Exception {
        client.shutDown();
        server.stop();
        serving.join();
    }

    private static long lid() {
        return GenAccountClient.logIndex.getAndDecrement();
    }

    /** The client's pool, read to see how connections were given back. */
    private static GenericObjectPool<?> pool(GenAccountClient c) throws Exception {
        // Reads the private fields rpcstubpool and pool by name, so renaming either field breaks
        // these tests.
        Field stubPool = GenAccountClient.class.getDeclaredField("rpcstubpool");
        stubPool.setAccessible(true);
        Field pool = RpcStubPool.class.getDeclaredField("pool");
        pool.setAccessible(true);
        return (GenericObjectPool<?>) pool.get(stubPool.get(c));
    }

    @Test
    void initAndShutDown() throws Exception {
        assertEquals("up", client.echo(lid(), CALLER, "up"));
        GenericObjectPool<?> pool = pool(client);
        // After one call the single connection sits idle, which shows echo returned it to the pool
        // rather than destroying it.
        assertEquals(1, pool.getNumIdle());
        client.shutDown();
        assertTrue(pool.isClosed());
        // Closing the pool destroys its one idle connection, so the count is 1. The second
        // shutDown checks that shutting down twice does not throw.
        assertEquals(1, pool.getDestroyedCount());
        client.shutDown();
    }

    @Test
    void echo() throws Exception {
        assertEquals("hello", client.echo(lid(), CALLER, "hello"));
        assertEquals(0, pool(client).getNumActive());
    }

    @Test
    void normalAccount() throws Exception {
        long first = client.getNormalAccount(lid(), CALLER, TYPE, 1, 0);
        long second = client.getNormalAccount(lid(), CALLER, TYPE, 1, 0);
        // The server hands out the smallest unused number from 1 for each fresh accountType, so
        // first is 1 and second is 2.
        assertTrue(first > 0 && second != first);
        assertEquals(second, client.confirmNormalAccount(lid(), CALLER, TYPE, 2, second));
        // Only the confirmed account took status 2; first keeps the status 1 it was handed out
        // with.
        assertEquals(2, client.checkAccountStatus(lid(), CALLER, TYPE, second));
        assertEquals(1, client.checkAccountStatus(lid(), CALLER, TYPE, first));
        assertEquals(0, pool(client).getNumActive());
    }

    @Test
    void specialAccount() {
        assertEquals(777, client.getSpecialAccount(lid(), CALLER, TYPE, 1, 777));
        assertEquals(777, client.confirmSpecialAccount(lid(), CALLER, TYPE, 3, 777));
        assertEquals(3, client.checkAccountStatus(lid(), CALLER, TYPE, 777));
        // The server refuses a special account that already exists, and the test expects
        // ACCOUNT_ERROR for it.
        assertEquals(DefaultValues.ACCOUNT_ERROR,
                client.getSpecialAccount(lid(), CALLER, TYPE, 1, 777));
    }

    @Test
    void statusOfUnknownAccount() {
        // 4242 was never handed out, so the server answers with its failure code and the test
        // expects BAD_STATUS.
        assertEquals(DefaultValues.BAD_STATUS, client.checkAccountStatus(lid(), CALLER, TYPE, 4242));
    }

    @Test
    void noServerListening() throws Exception {
        int closedPort;
        // Binding to port 0 and closing the socket at once yields a port with nothing listening.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        GenAccountClient c = new GenAccountClient("localhost", closedPort);
        // init succeeds even with nothing listening, so connecting is left to the first call.
        // There getServiceClient gives null and each call returns its error value.
        assertTrue(c.init());
        assertNull(c.getServiceClient(lid()));
        assertEquals(DefaultValues.ACCOUNT_ERROR, c.getNormalAccount(lid(), CALLER, TYPE, 1, 0));
        assertEquals(DefaultValues.ACCOUNT_ERROR, c.confirmNormalAccount(lid(), CALLER, TYPE, 1, 1));
        assertEquals(DefaultValues.ACCOUNT_ERROR, c.getSpecialAccount(lid(), CALLER, TYPE, 1, 1));
        assertEquals(DefaultValues.ACCOUNT_ERROR, c.confirmSpecialAccount(lid(), CALLER, TYPE, 1, 1));
        assertEquals(DefaultValues.BAD_STATUS, c.checkAccountStatus(lid(), CALLER, TYPE, 1));
        assertNull(c.echo(lid(), CALLER, "hello"));
        c.shutDown();
    }

    @Test
    void initWithoutPoolConfigFails() {
        // With a null pool config, init is expected to report false rather than throw.
        assertFalse(new GenAccountClient("localhost", port, 3, null, 2000).init());
    }

    @Test
    void unframedClientAgainstFramedServer() throws Exception {
        // serverMode 1 makes the factory skip framing, while the nonblocking server expects framed
        // messages, so calls through this client fail.
        GenAccountClient c = new GenAccountClient("localhost", port, 1, new RpcStubPoolConfig(), 2000);
        assertTrue(c.init());
        assertEquals(DefaultValues.ACCOUNT_ERROR, c.getNormalAccount(lid(), CALLER, TYPE, 1, 0));
        GenericObjectPool<?> pool = pool(c);
        // The failed connection was destroyed, not returned: one destroyed and none left active.
        assertEquals(1, pool.getDestroyedCount());
        assertEquals(0, pool.getNumActive());
        c.shutDown();
    }

    @Test
    void handlerFailureReachesClientAsInternalError() throws Exception {
        // Takes a raw client from the pool to see the exception that the client's wrapper methods
        // turn into error values.
        RpcClientInfo<GenAccountService.Client> ci = client.getServiceClient(lid());
        TApplicationException e = assertThrows(TApplicationException.class,
                () -> ci.getClient().echo(lid(), "", "hello", null));
        assertEquals(TApplicationException.INTERNAL_ERROR, e.getType());
        assertEquals("caller is empty", e.getMessage());

        assertEquals(DefaultValues.ACCOUNT_ERROR, client.getNormalAccount(lid(), "", TYPE, 1, 0));
        assertEquals(DefaultValues.ACCOUNT_ERROR, client.confirmNormalAccount(lid(), "", TYPE, 1, 1));
        assertEquals(DefaultValues.ACCOUNT_ERROR, client.getSpecialAccount(lid(), "", TYPE, 1, 1));
        assertEquals(DefaultValues.ACCOUNT_ERROR, client.confirmSpecialAccount(lid(), "", TYPE, 1, 1));
        assertEquals(DefaultValues.BAD_STATUS, client.checkAccountStatus(lid(), "", TYPE, 1));
        assertNull(client.echo(lid(), "", "hello"));
        // Each of the six wrapper calls above destroys the connection it used after the server
        // error. ci is still borrowed, so it is not counted, and the total is 6.
        assertEquals(6, pool(client).getDestroyedCount());
    }
}
