/* Stand-in for the document engine (see README, stubs/): engine logging over log4j 1.2. */
package com.lanrarix.util.logging;

public class LogManager {

    public static Logger getLogger(Class<?> owner) {
        return new Logger(org.apache.log4j.Logger.getLogger(owner));
    }
}
