// Stand-in for the Alipay mPaaS logging API (com.alipay.mobile.common.logging), written from the
// app's calls (ScanQrCodeActivity): writes to android.util.Log.
package com.alipay.mobile.common.logging.api;

import android.util.Log;

public class LoggerFactory {

    public static class TraceLogger {
        public void error(String tag, String msg) {
            Log.e(tag, msg);
        }

        public void debug(String tag, String msg) {
            Log.d(tag, msg);
        }
    }

    private static final TraceLogger traceLogger = new TraceLogger();

    public static TraceLogger getTraceLogger() {
        return traceLogger;
    }
}
