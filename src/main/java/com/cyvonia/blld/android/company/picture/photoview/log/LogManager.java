/*
 * Keeps one static Logger, a LoggerDefault until setLogger replaces it; callers read it through
 * getLogger, and setting null makes getLogger return null.
 */
package com.cyvonia.blld.android.company.picture.photoview.log;

/**
 * @Description: 日志管理器，将日志对象代理到Logger中，自定义Logger请添加到此处
 * 
 */
public final class LogManager
{

	private static Logger logger = new LoggerDefault();

	public static void setLogger(Logger l)
	{
		logger = l;
	}

	public static Logger getLogger()
	{
		return logger;
	}

}
