package com.lanrarix.webserver.server.log;

public class InvalidLoggingConfigurationException extends Exception {

	public InvalidLoggingConfigurationException(String arg0) {
		super(arg0);
	}
}
