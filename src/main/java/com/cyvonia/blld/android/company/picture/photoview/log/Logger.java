/*
 * A logging interface with the Android levels verbose, debug, info, warn and error, each with and
 * without a Throwable, returning int the way android.util.Log methods do.
 */
package com.cyvonia.blld.android.company.picture.photoview.log;

/**
 * @Description:日志封装接口，方便自定义日志产生方式
 * 
 */
public interface Logger
{

	int v(String tag, String msg);

	int v(String tag, String msg, Throwable tr);

	int d(String tag, String msg);

	int d(String tag, String msg, Throwable tr);

	int i(String tag, String msg);

	int i(String tag, String msg, Throwable tr);

	int w(String tag, String msg);

	int w(String tag, String msg, Throwable tr);

	int e(String tag, String msg);

	int e(String tag, String msg, Throwable tr);

}
