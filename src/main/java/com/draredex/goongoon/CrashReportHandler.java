package com.draredex.goongoon;

/**
 * Hands an uncaught exception to the application, which stores the report.
 */
class CrashReportHandler implements Thread.UncaughtExceptionHandler {
    final GApplication application;

    CrashReportHandler(GApplication application) {
        this.application = application;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // This handler passes the exception on to no other handler.
        application.reportCrash(thread, ex);
    }
}
