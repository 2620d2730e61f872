/*
 * Stand-in for the GenAccount server, which cannot be had here. It serves
 * GenAccountService.AsyncProcessor, so every reply goes out through the project's named callbacks,
 * and keeps the accounts of each accountType in memory. Test classpath only.
 */
package com.ralvalor.genaccount.stub;

import com.ralvalor.genaccount.client.common.ReturnValues;
import com.ralvalor.genaccount.client.start.GenAccountService;
import com.ralvalor.thrift.datatype.ResLong;
import com.ralvalor.thrift.datatype.ResStr;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.async.AsyncMethodCallback;
import org.apache.thrift.server.TNonblockingServer;
import org.apache.thrift.transport.TNonblockingServerSocket;
import org.apache.thrift.transport.TTransportException;

public class GenAccountStubServer implements GenAccountService.AsyncIface {

    /** Result code of a refused call. */
    private static final int FAILURE = 1;

    /** An account handed out, with its status and whether it was confirmed. */
    private static class Account {
        int status;
        boolean confirmed;
    }

    /** accountType -> account -> Account */
    private final Map<Integer, Map<Long, Account>> accounts = new HashMap<>();

    public static TNonblockingServer create(TNonblockingServerSocket socket) {
        return new TNonblockingServer(new TNonblockingServer.Args(socket).processor(
                new GenAccountService.AsyncProcessor<>(new GenAccountStubServer())));
    }

    /** Usage: GenAccountStubServer port */
    public static void main(String[] args) throws TTransportException {
        int port = Integer.parseInt(args[0]);
        System.out.println("GenAccount stand-in serving on localhost:" + port);
        create(new TNonblockingServerSocket(new InetSocketAddress("localhost", port))).serve();
    }

    private static void checkCaller(String caller) {
        if (caller == null || caller.isEmpty()) {
            throw new IllegalArgumentException("caller is empty");
        }
    }

    private Map<Long, Account> ofType(int accountType) {
        return accounts.computeIfAbsent(accountType, t -> new HashMap<>());
    }

    private ResLong handOut(int accountType, int status, long account) {
        Account a = new Account();
        a.status = status;
        ofType(accountType).put(account, a);
        return new ResLong(ReturnValues.SUCCESS, account);
    }

    private ResLong confirm(int accountType, int status, long account) {
        Account a = ofType(accountType).get(account);
        if (a == null || a.confirmed) {
            return new ResLong(FAILURE, -1);
        }
        a.confirmed = true;
        a.status = status;
        return new ResLong(ReturnValues.SUCCESS, account);
    }

    @Override
    public synchronized void getNormalAccount(long logIndex, String caller, int accountType,
            int status, long account, Map<String, String> ext,
            AsyncMethodCallback<ResLong> resultHandler) {
        checkCaller(caller);
        long next = 1;
        while (ofType(accountType).containsKey(next)) {
            next++;
        }
        resultHandler.onComplete(handOut(accountType, status, next));
    }

    @Override
    public synchronized void confirmNormalAccount(long logIndex, String caller, int accountType,
            int status, long account, Map<String, String> ext,
            AsyncMethodCallback<ResLong> resultHandler) {
        checkCaller(caller);
        resultHandler.onComplete(confirm(accountType, status, account));
    }

    @Override
    public synchronized void getSpecialAccount(long logIndex, String caller, int accountType,
            int status, long account, Map<String, String> ext,
            AsyncMethodCallback<ResLong> resultHandler) {
        checkCaller(caller);
        resultHandler.onComplete(ofType(accountType).containsKey(account)
                ? new ResLong(FAILURE, -1) : handOut(accountType, status, account));
    }

    @Override
    public synchronized void confirmSpecialAccount(long logIndex, String caller, int accountType,
            int status, long account, Map<String, String> ext,
            AsyncMethodCallback<ResLong> resultHandler) {
        checkCaller(caller);
        resultHandler.onComplete(confirm(accountType, status, account));
    }

    @Override
    public synchronized void checkAccountStatus(long logIndex, String caller, int accountType,
            long account, Map<String, String> ext, AsyncMethodCallback<ResLong> resultHandler) {
        checkCaller(caller);
        Account a = ofType(accountType).get(account);
        resultHandler.onComplete(a == null
                ? new ResLong(FAILURE, -1) : new ResLong(ReturnValues.SUCCESS, a.status));
    }

    @Override
    public void echo(long logIndex, String caller, String srcStr, Map<String, String> ext,
            AsyncMethodCallback<ResStr> resultHandler) {
        checkCaller(caller);
        resultHandler.onComplete(new ResStr(ReturnValues.SUCCESS, srcStr));
    }
}
