package com.ralvalor.genaccount.client.common;

/**
 * 服务端返回的结果码
 */
public class ReturnValues {

    /** 执行成功 */
    public static final int SUCCESS = 0;
}
