/* Stand-in for the document engine (see README, stubs/): engine logging over log4j 1.2. */
package com.lanrarix.util.logging;

public class Logger {
    private final org.apache.log4j.Logger log;

    Logger(org.apache.log4j.Logger log) {
        this.log = log;
    }

    public boolean isDebugEnabled() {
        return log.isDebugEnabled();
    }

    public void debug(Object message) {
        log.debug(message);
    }

    public void info(Object message) {
        log.info(message);
    }

    public void warn(Object message) {
        log.warn(message);
    }

    public void warn(Object message, Throwable t) {
        log.warn(message, t);
    }

    public void error(Object message) {
        log.error(message);
    }

    public void error(Object message, Throwable t) {
        log.error(message, t);
    }
}
