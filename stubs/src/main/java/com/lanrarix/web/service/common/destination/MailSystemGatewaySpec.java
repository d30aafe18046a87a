/* Stand-in for the document engine (see README, stubs/). */
package com.lanrarix.web.service.common.destination;

public class MailSystemGatewaySpec {
    final MailSystemGatewayProperties properties;

    public MailSystemGatewaySpec(int id, MailSystemGatewayProperties properties) {
        this.properties = properties;
    }
}
