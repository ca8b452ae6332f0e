/*
 * Stand-in for the crash symbol library's logger, which no registry here serves: prints each
 * message with its level, errors to standard error and the rest to standard output.
 */
package com.huawei.agconnect.crash.symbol.lib.log

class AGCLogger {
    static void info(String message) {
        System.out.println('[agcp] INFO: ' + message)
    }

    static void warn(String message) {
        System.out.println('[agcp] WARN: ' + message)
    }

    static void error(String message) {
        System.err.println('[agcp] ERROR: ' + message)
    }
}
