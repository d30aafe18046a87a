/* Stand-in for the document engine (see README, stubs/). */
package com.lanrarix.web.service.common.destination;

public class MailSystemGatewayProperties {
    final String name;
    final String connectTimeout;
    final String from;
    final String host;
    final String port;
    final String user;
    final String password;

    public MailSystemGatewayProperties(String name, String connectTimeout, String from, String host, String port,
            String user, String password, int maxConnections) {
        this.name = name;
        this.connectTimeout = connectTimeout;
        this.from = from;
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
    }
}
