/*
 * Wraps a pooled Thrift client for the GenAccount service. A constructor stores host, port and
 * pool settings, init builds a stub factory and pool from them, and each service method borrows a
 * client, makes one remote call and hands the client back to the pool. A completed call returns
 * the value field of the server's result, while a missing client or a Thrift exception yields a
 * fixed DefaultValues constant, or null for echo. The pool reference is the shared state: it stays
 * null until init, is replaced on every init and is destroyed by shutDown, and a static counter
 * supplies the log ids for those two lifecycle calls.
 */
package com.ralvalor.genaccount.client.start;

import com.ralvalor.genaccount.client.common.DefaultValues;
import com.ralvalor.genaccount.client.common.ReturnValues;
import com.ralvalor.rpcstubpool.RpcClientInfo;
import com.ralvalor.rpcstubpool.RpcStubGenAccountFactory;
import com.ralvalor.rpcstubpool.RpcStubPool;
import com.ralvalor.rpcstubpool.RpcStubPoolConfig;
import com.ralvalor.thrift.datatype.ResLong;
import com.ralvalor.thrift.datatype.ResStr;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.thrift.TException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenAccountClient {

    /**
     * Fixed prefix for the logFlag tag that every method builds, so log tags read
     * "GenAccountClient.<method>".
     */
    private String getClassName() {
        return "GenAccountClient";
    }

    private static Logger logger = LoggerFactory.getLogger(GenAccountClient.class);

    /**
     * Read only by the methods in this class; the factory is built from sHost, sPort, serverMode
     * and timeout as they stand when init runs, and these fields have no setters.
     */
    private RpcStubGenAccountFactory rpcfactory = null;
    private RpcStubPool<RpcClientInfo<GenAccountService.Client>> rpcstubpool = null;

    /**
     * Default settings object, filled in by the two-argument constructor and replaced outright by
     * the five-argument one.
     */
    private RpcStubPoolConfig config = new RpcStubPoolConfig();
    /**
     * Both are read only by init, which hands them to the factory; the two-argument constructor
     * leaves them at these defaults.
     */
    private int timeout = 2000;
    private int serverMode = 3;

    /**
     * Both constructors overwrite these, so init always sees the values a constructor was given.
     */
    private String sHost = "";
    private int sPort = -1;

    /**
     * Process-wide counter shared by all instances, used only by init and shutDown; the service
     * methods take their own logIndex parameter, which shadows this field.
     */
    public static AtomicLong logIndex = new AtomicLong(0);

    /**
     * Applies fixed pool limits on top of a fresh default config and keeps the default timeout and
     * serverMode.
     */
    public GenAccountClient(String serverHost, int serverPort) {
        this.sHost = serverHost;
        this.sPort = serverPort;

      //连接池参数、单位毫秒,请按照实际情况调整
        this.config.setMaxActive(100);
        this.config.setMaxIdle(100);
        this.config.setMaxWait(3000);

       //空闲时不测试有效性
        this.config.setTestWhileIdle(false);
        // 60 * 60 * 1000 = 3,600,000 ms, one hour.
        this.config.setMinEvictableIdleTimeMillis(60 * 60 * 1000);
        this.config.setTestOnBorrow(true); //取出时必须测试有效性
        this.config.setTestOnReturn(false); //返回时不用测试有效性
    }

    /**
     * Stores the caller's config object itself, with none of the limits the two-argument
     * constructor sets; whatever it holds reaches the pool only when init runs.
     */
    public GenAccountClient(String serverHost, int serverPort, int serverMode,
                         RpcStubPoolConfig config, int timeout) {
        this.timeout = timeout;
        this.config = config;
        this.serverMode = serverMode;
        this.sHost = serverHost;
        this.sPort = serverPort;
    }

    /**
         	 *  【概要】      初始化RPC服务
         	 *  【功能说明】  进行RPC服务的初始化
         	 *  @return        Init执行成功或失败的状态
     */
       public boolean init() {
        // Must run before any service method, because the pool stays null until this point. Each
        // call destroys the pool of an earlier init, then builds a new factory and a new pool.
        shutDown();
        String logFlag = getClassName() +
                         ".init";
        // On a first init shutDown returns early without touching the counter, so this logs id 0
        // and leaves the counter at -1; on a second init shutDown first takes -1, so this logs -2
        // and leaves -3.
        logger.info("[lid:{}] [{}] serverHost:{} serverPort:{} serverMode:{}",
                      GenAccountClient.logIndex.getAndDecrement(), logFlag, sHost,
                      sPort, serverMode);

        rpcfactory = new RpcStubGenAccountFactory(sHost, sPort,serverMode,timeout);
        rpcstubpool = new RpcStubPool<RpcClientInfo<GenAccountService.Client>>();

        // The pool receives the counter's value after the decrement above, not the id just logged,
        // e.g. -1 on a first init.
        boolean rtn = rpcstubpool.init(GenAccountClient.logIndex.get(), config,
                                             rpcfactory);
        // On failure the new factory and pool stay assigned, and the earlier pool is already gone
        // because shutDown destroyed it.
        if (!rtn) {
            logger.warn("<lid:{}> rpcpool init failed!", logIndex);
            return false;
        }
        return true;
    }

     /**
          *  【概要】      获得Service对象
          *  【功能说明】  获得Service对象
          *  @param logIndex 日志标识
          *  @return        RPC客户端连接，失败时返回null
     */
    public RpcClientInfo<GenAccountService.Client> getServiceClient(
                                                                           long logIndex) {
        String logFlag = getClassName() +
                         ".getServiceClient";
        RpcClientInfo<GenAccountService.Client> rpcconnect = null;
        try {
            // Any exception from the pool is caught below and turned into a null return, which
            // every service method maps to its own error value.
            rpcconnect = rpcstubpool.getResource(logIndex);
            return rpcconnect;
        } catch (Exception e) {
            logger.warn("[lid:{}] [{}] exception happened! detail:\n{}",
                         logIndex, logFlag, e);
            rpcstubpool.returnBrokenResource(logIndex, rpcconnect);
            return null;
        }
    }

    /**
         *  【概要】     获得普通账号
         *  【功能说明】  获得普通账号
         *  @param logIndex 日志标识
         *  @param caller 调用者名称
         *  @param accountType 账号类型
         *  @param status 账号状态
         *  @param account 账号
         *  @return 服务端返回的账号，无法获取客户端或发生异常时返回DefaultValues.ACCOUNT_ERROR
     */
    public long getNormalAccount(long logIndex, String caller,int accountType,
                             int status, long account) {
        String logFlag = getClassName() +
                ".getNormalAccount";
        logger.debug("[lid:{}] [{}] caller:{}, accountType:{}, status:{}, account:{}",
                    logIndex, logFlag, caller, accountType, status, account);
        // Declared outside the try so the catch can hand the same client back as broken.
        RpcClientInfo<GenAccountService.Client> ci = null;
        try {
            ci = this.getServiceClient(logIndex);
            // A null client means no connection could be borrowed, so no RPC is attempted and the
            // account error constant comes back.
            if (ci == null) {
                logger.warn("[lid:{}] [{}] id:{} cann't get GenAccount Client",
                        logIndex, logFlag);
                return DefaultValues.ACCOUNT_ERROR;
            }

            // The final argument is passed as null, as in every remote call in this class.
            ResLong res = ci.getClient().getNormalAccount(logIndex,caller,accountType,status,account,null);
            // res.res only picks the log level; res.value is returned either way, so a server-side
            // failure reaches the caller as whatever value the server put in the result.
            if ( res.res == ReturnValues.SUCCESS) {
                logger.debug("[lid:{}] [{}] Account:{}", logIndex, logFlag, res.value);
            } else {
                logger.warn("[lid:{}] [{}] Get Normal Account fail!, result:{}",logIndex,logFlag,res.res);
            }

            // The client goes back through returnResource only after the call completed without a
            // Thrift exception.
            rpcstubpool.returnResource(logIndex, ci);
            return res.value;
        } catch (TException e) {
            logger.warn("[lid:{}] [{}] exception happened! detail:\n{}",
                    logIndex, logFlag, e);
            // After a Thrift exception the client is handed back through returnBrokenResource
            // instead of returnResource, and the fixed error constant replaces any result.
            rpcstubpool.returnBrokenResource(logIndex, ci);
            return DefaultValues.ACCOUNT_ERROR;
        }
    }

    /**
        	 *  【概要】     确认普通账号分配成功
        	 *  【功能说明】  确认普通账号分配成功
        	 *  @param logIndex 日志标识
             *  @param caller 调用者名称
             *  @param accountType 账号类型
             *  @param status 账号状态
             *  @param account 账号
        	 *  @return 服务端返回的结果值，无法获取客户端或发生异常时返回DefaultValues.ACCOUNT_ERROR
    */
    public long confirmNormalAccount(long logIndex, String caller,int accountType,
                               int status, long account) {
        String logFlag = getClassName() +
                ".confirmNormalAccount";
        logger.debug("[lid:{}] [{}] caller:{}, accountType:{}, status:{}, account:{}",
                logIndex, logFlag, caller, accountType, status, account);
        RpcClientInfo<GenAccountService.Client> ci = null;
        try {
            ci = this.getServiceClient(logIndex);
            if (ci == null) {
                logger.warn("[lid:{}] [{}] id:{} cann't get GenAccount Client",
                        logIndex, logFlag);
                return DefaultValues.ACCOUNT_ERROR;
            }

            // Same borrow, call and return sequence as getNormalAccount, against the confirm RPC;
            // res.value is returned even when res.res is not SUCCESS.
            ResLong res = ci.getClient().confirmNormalAccount(logIndex,caller,accountType,status,account,null);
            if ( res.res == ReturnValues.SUCCESS) {
                logger.debug("[lid:{}] [{}] result value:{}", logIndex, logFlag, res.value);
            } else {
                logger.warn("[lid:{}] [{}] Confirm Normal Account fail!, result:{}",logIndex,logFlag,res.res);
            }

            rpcstubpool.returnResource(logIndex, ci);
            return res.value;
        } catch (TException e) {
            logger.warn("[lid:{}] [{}] exception happened! detail:\n{}",
                    logIndex, logFlag, e);
            rpcstubpool.returnBrokenResource(logIndex, ci);
            return DefaultValues.ACCOUNT_ERROR;
        }
    }

    /**
        	 *  【概要】     获得特权账号
        	 *  【功能说明】  获得特权账号
        	 *  @param logIndex 日志标识
             *  @param caller 调用者名称
             *  @param accountType 账号类型
             *  @param status 账号状态
             *  @param account 账号
        	 *  @return 服务端返回的账号，无法获取客户端或发生异常时返回DefaultValues.ACCOUNT_ERROR
    */

    public long getSpecialAccount(long logIndex, String caller,int accountType,
                               int status, long account) {
        String logFlag = getClassName() +
                ".getSpecialAccount";
        logger.debug("[lid:{}] [{}] caller:{}, accountType:{}, status:{}, account:{}",
                logIndex, logFlag, caller, accountType, status, account);
        RpcClientInfo<GenAccountService.Client> ci = null;
        try {
            ci = this.getServiceClient(logIndex);
            if (ci == null) {
                logger.warn("[lid:{}] [{}] id:{} cann't get GenAccount Client",
                        logIndex, logFlag);
                return DefaultValues.ACCOUNT_ERROR;
            }

            // Same sequence as getNormalAccount, against the special-account RPC, with
            // ACCOUNT_ERROR on a missing client or exception.
            ResLong res = ci.getClient().getSpecialAccount(logIndex,caller,accountType,status,account,null);
            if ( res.res == ReturnValues.SUCCESS) {
                logger.debug("[lid:{}] [{}] account:{}", logIndex, logFlag, res.value);
            } else {
                logger.warn("[lid:{}] [{}] Get Special Account fail!, result:{}",logIndex,logFlag,res.res);
            }

            rpcstubpool.returnResource(logIndex, ci);
            return res.value;
        } catch (TException e) {
            logger.warn("[lid:{}] [{}] exception happened! detail:\n{}",
                    logIndex, logFlag, e);
            rpcstubpool.returnBrokenResource(logIndex, ci);
            return DefaultValues.ACCOUNT_ERROR;
        }
    }

    /**
        	 *  【概要】     确认特权账号分配成功
        	 *  【功能说明】  确认特权账号分配成功
        	 *  @param logIndex 日志标识
             *  @param caller 调用者名称
             *  @param accountType 账号类型
             *  @param status 账号状态
             *  @param account 账号
        	 *  @return 服务端返回的结果值，无法获取客户端或发生异常时返回DefaultValues.ACCOUNT_ERROR
    */
    public long confirmSpecialAccount(long logIndex, String caller,int accountType,
                            int status, long account) {
        String logFlag = getClassName() +
                ".confirmSpecialAccount";
        logger.debug("[lid:{}] [{}] caller:{}, accountType:{}, status:{}, account:{}",
                logIndex, logFlag, caller, accountType, status, account);
        RpcClientInfo<GenAccountService.Client> ci = null;
        try {
            ci = this.getServiceClient(logIndex);
            if (ci == null) {
                logger.warn("[lid:{}] [{}] id:{} cann't get GenAccount Client",
                        logIndex, logFlag);
                return DefaultValues.ACCOUNT_ERROR;
            }

            // Same sequence as confirmNormalAccount, against the special-account confirm RPC.
            ResLong res = ci.getClient().confirmSpecialAccount(logIndex,caller,accountType,status,account,null);
            if ( res.res == ReturnValues.SUCCESS) {
                logger.debug("[lid:{}] [{}] account:{}", logIndex, logFlag, res.value);
            } else {
                logger.warn("[lid:{}] [{}] Confirm Special Account fail!, result:{}",logIndex,logFlag,res.res);
            }

            rpcstubpool.returnResource(logIndex, ci);
            return res.value;
        } catch (TException e) {
            logger.warn("[lid:{}] [{}] exception happened! detail:\n{}",
                    logIndex, logFlag, e);
            rpcstubpool.returnBrokenResource(logIndex, ci);
            return DefaultValues.ACCOUNT_ERROR;
        }
    }

    /**
        	 *  【概要】     检查账号状态
        	 *  【功能说明】  检查账号状态
        	 *  @param logIndex 日志标识
             *  @param caller 调用者名称
             *  @param accountType 账号类型
             *  @param account 账号
        	 *  @return 账号状态，无法获取客户端或发生异常时返回DefaultValues.BAD_STATUS
    */
    public long checkAccountStatus(long logIndex, String caller,int accountType,
                                      long account) {
        String logFlag = getClassName() +
                ".checkAccountStatus";
        logger.debug("[lid:{}] [{}] caller:{}, accountType:{}, account:{}",
                logIndex, logFlag, caller, accountType, account);
        RpcClientInfo<GenAccountService.Client> ci = null;
        try {
            ci = this.getServiceClient(logIndex);
            if (ci == null) {
                logger.warn("[lid:{}] [{}] id:{} cann't get GenAccount Client",
                        logIndex, logFlag);
                // This method reports failure with BAD_STATUS rather than ACCOUNT_ERROR, so
                // callers must compare against that constant.
                return DefaultValues.BAD_STATUS;
            }

            // Takes no status argument, unlike the four account methods above.
            ResLong res = ci.getClient().checkAccountStatus(logIndex,caller,accountType,account,null);
            if ( res.res == ReturnValues.SUCCESS) {
                logger.debug("[lid:{}] [{}] status:{}", logIndex, logFlag, res.value);
            } else {
                logger.warn("[lid:{}] [{}] Check Account Status fail!, result:{}",logIndex,logFlag,res.res);
            }

            rpcstubpool.returnResource(logIndex, ci);
            // As elsewhere, a non-SUCCESS res.res still returns res.value rather than BAD_STATUS.
            return res.value;
        } catch (TException e) {
            logger.warn("[lid:{}] [{}] exception happened! detail:\n{}",
                    logIndex, logFlag, e);
            rpcstubpool.returnBrokenResource(logIndex, ci);
            return DefaultValues.BAD_STATUS;
        }
    }

    /**
        	 *  【概要】      Echo测试
        	 *  【功能说明】  Echo测试
        	 *  @param logIndex 日志标识
             *  @param caller           RPC调用者
             *  @param srcStr           Echo字符串
        	 *  @return 服务端返回的字符串，无法获取客户端或发生异常时返回null
    */
    public String echo(long logIndex, String caller, String srcStr) {
        String logFlag = getClassName() +
                         ".echo";
        logger.debug("[lid:{}] [{}] caller:{}, srcStr:{}", logIndex, logFlag,
                      caller, srcStr);
        RpcClientInfo<GenAccountService.Client> ci = null;
        try {
            ci = this.getServiceClient(logIndex);
            if (ci == null) {
                logger.warn("[lid:{}] [{}] id:{} cann't get GenAccount Client",
                              logIndex, logFlag);
                // Failure here is reported as null, so callers must null-check the reply.
                return null;
            }

            // ResStr carries a String value, unlike the ResLong results of the other methods.
            ResStr res = ci.getClient().echo(logIndex, caller, srcStr, null);

            if (res.res == ReturnValues.SUCCESS) {
                logger.debug("[lid:{}] [{}] success! result:{}",
                              logIndex, logFlag, res.value);
            } else {
                logger.warn("[lid:{}] [{}] get echo failed! result:{}",
                              logIndex, logFlag, res.res);
            }
            rpcstubpool.returnResource(logIndex, ci);
            // A non-SUCCESS result still returns res.value, so a null reply is not the only sign
            // of failure.
            return res.value;
        } catch (TException e) {
            logger.warn(
                          "<lid:{}>[{}]exception happened while echo(caller:{}, srcStr:{}})  exception detailed:{}...",
                          logIndex, logFlag, caller, srcStr, e);
            // Handed back as broken, the same as in the numeric methods.
            rpcstubpool.returnBrokenResource(logIndex, ci);
            return null;
        }
    }

     /**
          *  【概要】      销毁连接池
          *  【功能说明】  销毁连接池
     */

    public  void shutDown() {
        String logFlag = getClassName() +
                ".shutDown";
        // Before the first init or after a successful shutDown there is nothing to destroy, and
        // the counter is left untouched.
        if (rpcstubpool == null) {
            return;
        }
        try {
            // Takes one id from the shared counter for the destroy call.
            rpcstubpool.destroy(GenAccountClient.logIndex.getAndDecrement());
            // Cleared only after destroy returns normally, which lets a second shutDown return
            // early.
            rpcstubpool = null;
        }  catch (Exception ex) {
            // A failed destroy is logged with the counter's current value and not rethrown; the
            // field then keeps the old pool until the next init replaces it.
            logger.error("[lid:{}] [{}]exception happened while shutting down rpcstubpool...",
                         GenAccountClient.logIndex.get(), logFlag);
        }
    }

}
