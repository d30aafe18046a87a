/*
 * Drives the web console in a server started once per JVM by TestSupport, through real HTTP
 * requests and through the configuration service called directly. Each test first clears the
 * stored preferences, so no admin password is set, and then restores the working area. The
 * preferences object is shared with the running server, because both sit in the same JVM. This
 * lets a test change a setting such as the admin password and see the server act on it at once.
 * Tests that start the engine release it again, and logOf captures what a class logs while some
 * work runs.
 */
package com.lanrarix.webserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gwt.user.server.rpc.RPC;
import com.google.gwt.user.server.rpc.impl.SerializabilityUtil;
import com.google.gwt.user.server.rpc.impl.ServerSerializationStreamReader;
import com.lanrarix.SystemManager;
import com.lanrarix.webserver.launch.WebServerPreferences;
import com.lanrarix.webserver.launch.WebServerPreferencesStore;
import com.lanrarix.webserver.server.ConfigurationServiceImpl;
import com.lanrarix.webserver.server.WebServerInit;
import com.lanrarix.webserver.shared.MultiPayloadBean;
import com.lanrarix.webserver.shared.config.ConfigBean;
import com.lanrarix.webserver.shared.config.InvalidConfigurationException;
import com.lanrarix.webserver.shared.filebrowser.FileRepresentative;

import java.io.File;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class ConsoleServerTest {
    static int port;
    final WebServerPreferences prefs = WebServerPreferencesStore.getPrefs();

    @BeforeAll
    static void server() throws Exception {
        // startServer returns the same port on later calls, so every test class shares one server.
        port = TestSupport.startServer();
    }

    @BeforeEach
    void noPassword() throws Exception {
        // Clearing the node removes any admin password left by an earlier test. The working area
        // is then set again because the server needs it.
        Preferences.userRoot().node("/com/lanrarix/webserver").clear();
        prefs.setWorkingArea(TestSupport.WORK.getPath());
    }

    /** GET or POST (when body is not null); returns status and body, and keeps the session cookie. */
    static String[] call(String path, String body, String contentType, String[] cookie) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        // Redirects are not followed, so a test sees the 302 and its Location itself.
        conn.setInstanceFollowRedirects(false);
        if (cookie[0] != null) {
            conn.setRequestProperty("Cookie", cookie[0]);
        }
        if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            // Sent on every POST, form posts included, because GWT RPC requests carry this header.
            conn.setRequestProperty("X-GWT-Permutation", "test");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = conn.getResponseCode();
        String setCookie = conn.getHeaderField("Set-Cookie");
        if (setCookie != null) {
            // Only the name=value pair before the first ';' is kept; cookie attributes such as the
            // path are dropped.
            cookie[0] = setCookie.split(";")[0];
        }
        // HttpURLConnection throws on getInputStream for status 400 and above, so those bodies
        // come from the error stream.
        byte[] content = (status < 400 ? conn.getInputStream() : conn.getErrorStream()).readAllBytes();
        String location = conn.getHeaderField("Location");
        return new String[] {Integer.toString(status), new String(content, StandardCharsets.UTF_8), location};
    }

    @Test
    void startServesTheConsoleWithNoPasswordSet() throws Exception {
        String[] cookie = new String[1];
        String[] page = call("/", null, null, cookie);
        assertEquals("200", page[0]);
        assertTrue(page[1].contains("tornado/tornado.nocache.js"), page[1]);
        assertEquals("200", call("/tornado/tornado.nocache.js", null, null, cookie)[0]);
        assertEquals("200", call("/tornado.css", null, null, cookie)[0]);
        assertEquals("200", call("/logo.gif", null, null, cookie)[0]);
    }

    @Test
    void loginAndLogoutWithTheAdminPassword() throws Exception {
        prefs.setAdminPassword("let me in");
        String[] cookie = new String[1];
        String[] form = call("/", null, null, cookie);
        assertTrue(form[1].contains("name=\"password\"") && !form[1].contains("not correct"), form[1]);

        String[] failed = call("/authenticate", "password=wrong", "application/x-www-form-urlencoded", cookie);
        assertTrue(failed[1].contains("not correct"), failed[1]);
        // The failure notice appears only in the answer to the failed attempt; the next plain page
        // load shows the form without it.
        assertFalse(call("/", null, null, cookie)[1].contains("not correct"));

        String[] ok = call("/authenticate", "password=let+me+in", "application/x-www-form-urlencoded", cookie);
        assertEquals("302", ok[0]);
        // A correct password redirects to the console page, and from then on the session gets the
        // console instead of the login form.
        assertTrue(ok[2].endsWith("/tornado.html"), ok[2]);
        assertTrue(call("/", null, null, cookie)[1].contains("tornado.nocache.js"));

        assertEquals("302", call("/logout.jsp", null, null, cookie)[0]);
        // After logout the same session cookie gets the password form again.
        assertTrue(call("/", null, null, cookie)[1].contains("name=\"password\""));
    }

    @Test
    void loadSettingsThroughTheConsoleServiceOffersDefaults() throws Exception {
        Preferences.userRoot().node("/com/lanrarix/webserver").clear(); // nothing saved yet
        // A hand-written GWT RPC request: a four-string table (module base URL, policy name,
        // service interface, method) followed by references to them, calling loadConfiguration
        // with no arguments.
        String rpc = "7|0|4|http://localhost:" + port + "/tornado/|0|"
                + "com.lanrarix.webserver.client.ConfigurationService|loadConfiguration|1|2|3|4|0|";
        String[] answer = call("/tornado/configure", rpc, "text/x-gwt-rpc; charset=utf-8", new String[1]);
        assertTrue(answer[1].startsWith("//OK"), answer[1]);
        // The defaults include the "<<" and ">>" markup delimiters; the RPC answer escapes their
        // angle brackets.
        assertTrue(answer[1].contains("\"\\u003C\\u003C\"") && answer[1].contains("\"\\u003E\\u003E\""), answer[1]);
        assertTrue(answer[1].contains("1.2_5149 (engine stand-in 1.0)"), answer[1]);
        // The offered render URL is built from the host and the port the request came in on.
        assertTrue(answer[1].contains("\"http://localhost:" + port + "/rs/render\""), answer[1]);
    }

    @Test
    void rpcReadsAThrowableWithItsMessage() throws Exception {
        ServerSerializationStreamReader reader = new ServerSerializationStreamReader(getClass().getClassLoader(), null);
        // The string table holds the serialized Throwable type reference and the message, so
        // reading one object should rebuild a Throwable carrying "boom".
        reader.prepareToRead("7|0|4|http://localhost:" + port + "/tornado/|0|" + SerializabilityUtil
                .encodeSerializedInstanceReference(Throwable.class, RPC.getDefaultSerializationPolicy()) + "|boom|1|2|3|4|");
        assertEquals("boom", ((Throwable) reader.readObject()).getMessage());
    }

    /**
     * Settings that pass every check except, at most, the office location passed in. The licence
     * key has the property lines and a last line that is not a valid key.
     */
    private ConfigBean settings(String office) {
        ConfigBean bean = new ConfigBean();
        bean.setAdminPassword("");
        bean.setAccessKey("access");
        bean.setLicenseKey("lanrarix.key=none\nlanrarix.site=here\nNOT-VALID");
        bean.setOfficeLocation(office);
        bean.setTemplatesSource(new File(TestSupport.WORK, "templates").getPath());
        bean.setWorkingArea(TestSupport.WORK.getPath());
        bean.setTemplateMarkupPrefix("<<");
        bean.setTemplateMarkupSuffix(">>");
        bean.setMailServerConnectionTimeout(60000);
        return bean;
    }

    @Test
    void saveSettingsChecksThemAndStoresThem() throws Exception {
        ConfigurationServiceImpl service = TestSupport.service(port);
        ConfigBean bad = settings("/no/such/office");
        InvalidConfigurationException e = assertThrows(InvalidConfigurationException.class,
                () -> service.saveConfiguration(bad));
        // Only the missing office location is reported, and the invalid entry names that field.
        assertEquals(1, e.getInvalids().size());
        assertEquals(bad.getOfficeLocation().getName(), e.getInvalids().get(0).getField().getName());

        assertEquals("Save Complete.", service.saveConfiguration(settings(TestSupport.WORK.getPath())));
        // A successful save creates the templates source directory.
        assertTrue(new File(TestSupport.WORK, "templates").isDirectory());
        ConfigBean loaded = service.loadConfiguration().getConfigBean();
        assertEquals("access", loaded.getAccessKey().getValue());
        assertEquals(TestSupport.WORK.getPath(), loaded.getOfficeLocation().getValue());
        // The access key saved through the service is visible in the shared preferences object.
        assertEquals("access", prefs.getAccessKey());
    }

    @Test
    void restartWithAnInvalidLicenceKeyLeavesTheEngineDown() throws Throwable {
        ConfigurationServiceImpl service = TestSupport.service(port);
        service.saveConfiguration(settings(TestSupport.WORK.getPath()));
        // Restart reads the saved invalid licence key, so the engine must stay uninitialised, and
        // WebServerInit must log why.
        String logged = logOf(WebServerInit.class, () -> {
            MultiPayloadBean result = service.restartServer();
            assertFalse(result.getStatusBean().isRunning());
            assertFalse(SystemManager.isInitialized());
        });
        assertTrue(logged.contains("Your license key is not valid"), logged);
    }

    @Test
    void templateListLeavesOutHiddenAndTemporaryFiles() throws Exception {
        File templates = new File(TestSupport.WORK, "listed");
        new File(templates, "letters").mkdirs();
        // One file of each kind to be listed or left out: an ordinary template, one in a
        // subfolder, a "~" lock file, a dot-file and a non-template extension.
        for (String name : new String[] {"a.doc", "letters/b.odt", "~lock.doc", ".hidden.doc", "notes.txt"}) {
            Files.write(new File(templates, name).toPath(), new byte[1]);
        }
        // No access key is needed for this test; startEngine puts the sample templates source
        // ahead of this one.
        TestSupport.startEngine(templates.getPath(), "");
        try {
            List<FileRepresentative> roots = TestSupport.service(port).getTemplates();
            // The roots follow the order of the configured sources, so the last root is "listed".
            FileRepresentative listed = roots.get(roots.size() - 1);
            assertEquals("listed", listed.getName());
            List<String> found = new ArrayList<String>();
            for (FileRepresentative child : listed.getChildren()) {
                // Folders are recorded by name with a trailing '/', and files by their relative
                // path. This keeps "letters/" apart from "/letters/b.odt".
                found.add(child.isFolder() ? child.getName() + "/" : child.getRelPath());
                if (child.isFolder()) {
                    for (FileRepresentative grandChild : child.getChildren()) {
                        found.add(grandChild.getRelPath());
                    }
                }
            }
            // Natural order sorts '/' before 'l', which gives the order in the expected list.
            found.sort(null);
            assertEquals(List.of("/a.doc", "/letters/b.odt", "letters/"), found);
        } finally {
            // Releasing the engine in finally keeps a failed assertion from leaving it running for
            // later tests.
            SystemManager.release();
        }
    }

    @Test
    void viewTemplateWithoutADesktopLogsAndReturns() throws Throwable {
        String logged = logOf(ConfigurationServiceImpl.class,
                () -> TestSupport.service(port).viewTemplate(new File(TestSupport.WORK, "none.doc").getPath()));
        // Exactly one WARN line is expected, which holds where the desktop is not supported, as on
        // a headless machine.
        assertEquals("WARN - Unable to launch template viewer, desktop not supported" + System.lineSeparator(),
                logged);
    }

    /** What the logger of owner logs while work runs, as "LEVEL - message" lines. */
    static String logOf(Class<?> owner, Executable work) throws Throwable {
        // SimpleLayout writes each event as "LEVEL - message" plus the line separator. The
        // appender is removed in finally so it never outlives the call, even when the work throws.
        StringWriter logged = new StringWriter();
        WriterAppender appender = new WriterAppender(new SimpleLayout(), logged);
        Logger.getLogger(owner).addAppender(appender);
        try {
            work.execute();
        } finally {
            Logger.getLogger(owner).removeAppender(appender);
        }
        return logged.toString();
    }
}
