/*
 * Handles the login form for either GET or POST. A wrong or missing password sets an auth-fail
 * flag on the session and forwards back to /authenticate.jsp; a correct one stores the flag
 * AuthenticatedCheckServlet checks and redirects to /tornado.html.
 */
package com.lanrarix.webserver.servlet;

import com.lanrarix.webserver.launch.WebServerPreferences;
import com.lanrarix.webserver.launch.WebServerPreferencesStore;
import com.lanrarix.webserver.shared.StringUtilities;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 
 * Checks the submitted admin password; on success marks the session as
 * authenticated, otherwise returns to the authentication page
 * 
 */
public class AuthenticatorServlet extends HttpServlet {
    
    public static final String AUTHENTICATION_FAILED_ATT = "auth-fail";
    
    
    @Override
    public void doGet (HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        doPost (req, res);
    }
    
    @Override
    public void doPost (HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        String password = req.getParameter("password");
        if (!validatePassword(password)) {
            // The flag is set on the session, not the request, so it outlives this forward.
            req.getSession().setAttribute(AUTHENTICATION_FAILED_ATT, Boolean.TRUE);
            req.getRequestDispatcher("/authenticate.jsp").forward(req, res);
            return;
        } else {
            HttpSession session = req.getSession();
            session.setAttribute(AuthenticatedCheckServlet.AUTHENTICATED_ATT, Boolean.TRUE);
            // A redirect rather than a forward, so the browser's address becomes /tornado.html.
            res.sendRedirect("/tornado.html");
        }
    }
    
    private boolean validatePassword(String password) {        
        WebServerPreferences prefs = WebServerPreferencesStore.getPrefs();
        // An empty stored password admits any input, including null, matching the filter letting
        // every request through in that case.
        if (StringUtilities.isEmpty(prefs.getAdminPassword())) {
            return true; //always allow in if no password is set
        }
        if (password == null) {
            return false;
        }
        // The comparison is exact and case-sensitive against the stored password.
        if (password.equals(prefs.getAdminPassword())) {
            return true;
        }
        return false;
    }
}
