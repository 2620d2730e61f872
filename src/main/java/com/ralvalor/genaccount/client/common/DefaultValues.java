package com.ralvalor.genaccount.client.common;

/**
 * GenAccountClient的错误返回值
 */
public class DefaultValues {

    /** 无法获取客户端或发生异常时返回的账号 */
    public static final long ACCOUNT_ERROR = -1L;

    /** 无法获取客户端或发生异常时返回的账号状态 */
    public static final long BAD_STATUS = -1L;
}
