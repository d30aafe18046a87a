/*
 * Servlet filter that sends unauthenticated requests to the login page while an admin password is
 * set. A request passes when its session holds the Boolean TRUE flag that AuthenticatorServlet
 * stores, when its path starts with /rs/, when the admin password is empty, or when it targets the
 * configured authPostUrl. Any other request is forwarded to /authenticate.jsp and the chain stops.
 */
package com.lanrarix.webserver.servlet;

import com.lanrarix.webserver.launch.WebServerPreferences;
import com.lanrarix.webserver.launch.WebServerPreferencesStore;
import com.lanrarix.webserver.shared.StringUtilities;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 *
 * For every request checks the authentication status, if not authenticated
 * then will route all requests to the authentication page
 *
 */
public class AuthenticatedCheckServlet implements Filter {

    public static final String AUTHENTICATED_ATT = "authenticated";
    private String authPostUrl;

    @Override
    public void init(final FilterConfig fConfig) throws ServletException {
        // Path of the login form target, exempted so the password can be submitted before the
        // session is authenticated.
        authPostUrl = fConfig.getInitParameter("authPostUrl");
    }

    @Override
    public void destroy() {

    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        // getSession() creates a session when none exists, so a first request finds no flag and
        // counts as unauthenticated.
        HttpSession session = req.getSession();
        boolean authenticated = Boolean.TRUE.equals(session.getAttribute(AUTHENTICATED_ATT));
        boolean isRestCall = req.getRequestURI().startsWith("/rs/");
        if (!authenticated && !isRestCall) {
            WebServerPreferences prefs = WebServerPreferencesStore.getPrefs();
            if (!StringUtilities.isEmpty(prefs.getAdminPassword())) {
                if (!authenticated && !authPostUrl.equals(req.getRequestURI())) {
                    RequestDispatcher rd = req.getRequestDispatcher("/authenticate.jsp");
                    rd.forward(request, response);
                    return;
                }
            }
        }
        chain.doFilter(request, response);
    }
}
