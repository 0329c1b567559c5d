/*
 * Logs an uncaught exception's stack trace as an error, then passes the same thread and throwable
 * to the handler the application saved earlier, so the earlier crash handling still runs.
 */
package com.calsanix.quavevia;

import com.quavevia.module.log.Logger;
import com.calsanix.quavevia.util.ErrorUtil;

class CrashHandler implements Thread.UncaughtExceptionHandler {
    final QuaveviaApplication application;
    CrashHandler (QuaveviaApplication application) {
        this.application = application;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Logger.log(Logger.ERROR, CrashHandler.class, ErrorUtil.stackTraceToString(e));
        this.application.defaultHandler.uncaughtException(t, e);
    }
}
