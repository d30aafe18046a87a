/*
 * Checked exception carrying only a message, used when logging cannot be set up.
 */
package com.lanrarix.webserver.server.log;

public class InvalidLoggingConfigurationException extends Exception {

	public InvalidLoggingConfigurationException(String message) {
		super(message);
	}
}
