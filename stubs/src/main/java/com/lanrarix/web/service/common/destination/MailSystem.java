/* Stand-in for the document engine (see README, stubs/): one javax.mail session per gateway. */
package com.lanrarix.web.service.common.destination;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;

public class MailSystem {
    private static final Map<String, Session> sessions = new HashMap<String, Session>();

    public static synchronized void initialise(MailSystemGatewaySpec[] specs) throws MessagingException {
        sessions.clear();
        for (MailSystemGatewaySpec spec : specs) {
            final MailSystemGatewayProperties gateway = spec.properties;
            if (gateway.host == null || gateway.host.trim().isEmpty()) {
                throw new MessagingException("No mail host for gateway " + gateway.name);
            }
            Properties props = new Properties();
            props.setProperty("mail.transport.protocol", "smtp");
            props.setProperty("mail.smtp.host", gateway.host.trim());
            if (gateway.port != null && !gateway.port.trim().isEmpty()) {
                props.setProperty("mail.smtp.port", gateway.port.trim());
            }
            props.setProperty("mail.smtp.connectiontimeout", gateway.connectTimeout);
            props.setProperty("mail.from", gateway.from);
            Authenticator auth = null;
            if (gateway.user != null && !gateway.user.isEmpty()) {
                props.setProperty("mail.smtp.auth", "true");
                auth = new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(gateway.user, gateway.password);
                    }
                };
            }
            sessions.put(gateway.name, Session.getInstance(props, auth));
        }
    }
}
