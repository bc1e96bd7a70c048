/*
 * Integer result codes for token expiry, parse, I/O and network failures, a missing code, and
 * unbinding.
 */
package com.cyvonia.blld.android.company.commom;

/**
 * 返回信息
 */
public interface RetCode {
    int
            INVALID_TOKEN = 300,// token过期
            ParseErr      = 1002,
            IOEXCEPTION   = 1003,// ioException
            NoNetwork     = 1004,// 网络断了
            NO_RETCODE    = 1005,

    UNBIND = 10000;// 用于解除绑定
}
