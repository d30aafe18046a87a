package com.lanrarix.webserver.server;

/**
 * The server cannot start: the message says why.
 */
public class StartupException extends Exception {

    public StartupException(String message) {
        super(message);
    }
}
