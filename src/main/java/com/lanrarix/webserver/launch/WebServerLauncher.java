/*
 * Starts an embedded Tomcat that serves the application from the location its own classes were
 * loaded from, on port 8080 or the port system property. Tomcat's base directory comes from the
 * stored preferences: when a working area is set, its trailing slashes are removed and temp/tomcat
 * is appended. The main thread then blocks in await until the server shuts down.
 */
package com.lanrarix.webserver.launch;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;

import javax.servlet.ServletException;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.startup.Tomcat;

/**
 * Launches the Lanrarix WebServer.
 */
public class WebServerLauncher {
	private static final Logger log = Logger.getLogger(WebServerLauncher.class.getName());

	public static void main(String[] args) throws ServletException, LifecycleException, URISyntaxException, IOException {
		Tomcat tomcat = new Tomcat();
		
		int port = 8080;
		if (System.getProperty("port") != null) {
			try {
				port = Integer.parseInt(System.getProperty("port"));
			} catch (NumberFormatException nfe) {
				// A non-numeric port is reported and ignored, leaving 8080 in use.
				System.err.println("port must be an integer");
			}
		}
		
		// base directory, placed under the working area when one is configured
		String baseDir = "temp/tomcat";
		try {
			if (WebServerPreferencesStore.prefsExist()) {
				WebServerPreferences wsprefs = WebServerPreferencesStore.getPrefs();
				String workingDir = wsprefs.getWorkingArea();
				if (!isEmpty(workingDir)) {
					// Strips every trailing separator while keeping at least one character, so
					// C:\work\ becomes C:\work and the base directory becomes C:\work/temp/tomcat.
					while (workingDir.length() > 1 && (workingDir.endsWith("/") || workingDir.endsWith("\\"))) { 
						workingDir = workingDir.substring(0, workingDir.length() - 1);
					}
					baseDir = workingDir + "/" + baseDir;  
				}
			}
		} catch (BackingStoreException e) {
				// Unreadable preferences are logged and the relative default base directory is
				// kept.
				log.log(Level.SEVERE, "Unable to read preferences", e);
		}
		tomcat.setBaseDir(baseDir);
		tomcat.setPort(port);
		// creates the HTTP connector on that port: Tomcat 9 makes none unless asked
		tomcat.getConnector();
		ProtectionDomain domain = WebServerLauncher.class.getProtectionDomain();
		URL location = domain.getCodeSource().getLocation();
		System.out.println("Using webapp at " + location.toExternalForm());
		// The code source path, a jar or a class directory, becomes the document base of the root
		// context.
		tomcat.addWebapp("/", location.toURI().getPath());
		tomcat.start();
        tomcat.getServer().await();
	}
	
	private static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}
}
