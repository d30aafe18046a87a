package com.lanrarix.webserver;

import com.lanrarix.SystemManager;
import com.lanrarix.web.service.common.WebServerContext;
import com.lanrarix.webserver.launch.WebServerLauncher;
import com.lanrarix.webserver.launch.WebServerPreferencesStore;
import com.lanrarix.webserver.server.ConfigurationServiceImpl;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;

/**
 * Test helpers: the server started as WebServerLauncher starts it, the engine set up as start-up does
 * behind the licence check, and the configuration service called with a request to that server.
 */
public class TestSupport {
    public static final File WORK = new File("target/test-work").getAbsoluteFile();
    private static int port = -1;

    /** Starts WebServerLauncher once on a free port and waits until it answers. */
    public static synchronized int startServer() throws Exception {
        if (port != -1) {
            return port;
        }
        WebServerPreferencesStore.getPrefs().setWorkingArea(WORK.getPath());
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("port", Integer.toString(port));
        Thread launcher = new Thread(() -> {
            try {
                WebServerLauncher.main(new String[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "launcher");
        launcher.setDaemon(true);
        launcher.start();
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + port + "/logo.gif")
                        .openConnection();
                if (conn.getResponseCode() > 0) {
                    return port;
                }
            } catch (IOException notYet) {
                Thread.sleep(200);
            }
        }
        throw new IllegalStateException("The server did not start");
    }

    /** What start-up does after the licence check: the engine's properties, context and start. */
    public static void startEngine(String templateSources, String accessKey) {
        new File(WORK, "sampleTemplates").mkdirs();
        System.setProperty("lanrarix.openoffice.location", "/usr/lib/libreoffice");
        System.setProperty("lanrarix.template.store.location", new File(WORK, "templateStore").getPath());
        WebServerContext.setLocalServerContext(new File(WORK, "sampleTemplates").getPath() + ";" + templateSources,
                new File(WORK, "templateStore").getPath(), "<<", ">>", true, false, true, accessKey);
        SystemManager.initialise();
    }

    /**
     * The configuration service, answering as if called through the server on this port under a name
     * that only the browser resolves.
     */
    public static ConfigurationServiceImpl service(int serverPort) {
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(TestSupport.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getScheme":
                        return "http";
                    case "getServerName":
                        return "console.invalid";
                    case "getServerPort":
                    case "getLocalPort":
                        return serverPort;
                    case "getContextPath":
                        return "";
                    default:
                        throw new UnsupportedOperationException(method.getName());
                    }
                });
        return new ConfigurationServiceImpl() {
            {
                perThreadRequest = new ThreadLocal<HttpServletRequest>();
                perThreadRequest.set(request);
            }
        };
    }
}
