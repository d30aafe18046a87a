package com.lanrarix.webserver.servlet;

import com.lanrarix.webserver.server.WebServerInit;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

/**
 *
 * Initialises the server and catches the shutdown to allow the server
 * to be shut down.
 *
 */
public class InitServlet extends HttpServlet {

	@Override
	public void init(final ServletConfig config) throws ServletException {
		super.init(config);

		WebServerInit.init();
	}

	@Override
	public void destroy() {
		WebServerInit.shutdown();
	}
}
