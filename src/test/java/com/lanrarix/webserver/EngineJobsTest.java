/*
 * Runs the engine's jobs with the engine started as start-up does after the licence check, with an
 * access key set both in the preferences and in the engine context. The tests cover sample-data
 * creation, console test renders fetched through a one-time pickup file, the JSON render service
 * with its refusals, and the form-based test render servlet. The server and the template files are
 * set up once, while each test starts a fresh engine and configuration service and releases the
 * engine afterwards.
 */
package com.lanrarix.webserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrarix.SystemManager;
import com.lanrarix.template.store.TemplateStoreFactory;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.webserver.server.ConfigurationServiceImpl;
import com.lanrarix.webserver.shared.RenderResultBean;
import com.lanrarix.webserver.shared.TemplateSampleDataPayload;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The engine's jobs, reached from behind the licence check as start-up reaches them. */
class EngineJobsTest {
    static int port;
    /**
     * Configured as a template source, so a template here is addressed by its path below this
     * folder, such as /letters/Invoice.doc.
     */
    static final File TEMPLATES = new File(TestSupport.WORK, "engineTemplates");
    ConfigurationServiceImpl service;

    @BeforeAll
    static void serverAndTemplates() throws Exception {
        port = TestSupport.startServer();
        FileUtilities.storeToFile(EngineJobsTest.class.getResourceAsStream("/templates/Invoice.doc"),
                new File(TEMPLATES, "letters/Invoice.doc"));
        // as start-up's installDemoTemplates does
        FileUtilities.storeToFile(EngineJobsTest.class.getResourceAsStream(
                "/com/lanrarix/webserver/server/WelcomeTemplate.doc"),
                new File(TestSupport.WORK, "sampleTemplates/WelcomeTemplate.doc"));
    }

    @BeforeEach
    void engine() throws Exception {
        // Clears the stored preferences, then sets the key the render service checks; the engine
        // is given the same key.
        Preferences.userRoot().node("/com/lanrarix/webserver").clear();
        com.lanrarix.webserver.launch.WebServerPreferencesStore.getPrefs().setAccessKey("render-key");
        TestSupport.startEngine(TEMPLATES.getPath(), "render-key");
        service = TestSupport.service(port);
    }

    @AfterEach
    void stopEngine() {
        // Releasing after each test lets the next one initialise the engine again with its own
        // settings.
        SystemManager.release();
    }

    private static String file(String relPath) {
        return new File(TEMPLATES, relPath).getPath();
    }

    @Test
    void createSampleDataForOwnAndWelcomeTemplates() throws Exception {
        // The first argument is the template's path within its source and the second its file
        // path. The Invoice template yields exactly two fields, customer and amount.
        TemplateSampleDataPayload own = service.createSampleData("/letters/Invoice.doc", file("letters/Invoice.doc"), true);
        assertTrue(own.valid, own.invalidMessage);
        JSONObject data = new JSONObject(own.data);
        assertEquals(2, data.length(), own.data);
        assertTrue(data.has("customer") && data.has("amount"), own.data);

        TemplateSampleDataPayload welcome = service.createSampleData("/WelcomeTemplate.doc",
                new File(TestSupport.WORK, "sampleTemplates/WelcomeTemplate.doc").getPath(), true);
        assertTrue(welcome.valid, welcome.invalidMessage);
        assertEquals(3, new JSONObject(welcome.data).length(), welcome.data);
        // The sample templates folder is the first root, so the welcome template copied there is
        // its first child.
        assertTrue(service.getTemplates().get(0).getChildren().get(0).getName().equals("WelcomeTemplate.doc"));

        // An empty template path is answered with a message, not an exception.
        assertEquals("Please choose a template first.", service.createSampleData("", "", true).invalidMessage);
    }

    @Test
    void createSampleDataWithoutAConverterReportsTheStoreProblem() throws Exception {
        // Emptying the store and pointing the office location at a folder that does not exist
        // leaves the re-initialised engine unable to convert the template. Sample-data creation
        // must then report the store problem.
        TemplateStoreFactory.getStore().deleteAll();
        System.setProperty("lanrarix.openoffice.location", new File(TestSupport.WORK, "no-office").getPath());
        SystemManager.initialise();
        TemplateSampleDataPayload result = service.createSampleData("/letters/Invoice.doc", file("letters/Invoice.doc"), true);
        assertFalse(result.valid);
        assertEquals("A Template Store problem occurred. Please check the logs.", result.invalidMessage);
    }

    @Test
    void testRenderFromTheConsoleIsFetchedOnce() throws Exception {
        // Renders straight from the console; the result names a pickup file instead of holding the
        // document.
        RenderResultBean result = service.render(null, "/letters/Invoice.doc", List.of("pdf"),
                "{\"customer\":\"ACME Ltd\",\"amount\":\"12.50\"}");
        assertTrue(result.isSucceeded(), result.getErrorMessage());
        assertTrue(result.getRenderTimeMillis() > 0);

        // The pickup file name goes into the query string as it is; the assertions below need it
        // to be URL-safe.
        HttpURLConnection fetch = (HttpURLConnection) new URL("http://localhost:" + port + "/fetch?filename="
                + result.getPickupFile()).openConnection();
        byte[] pdf = fetch.getInputStream().readAllBytes();
        assertEquals("application/pdf", fetch.getContentType());
        assertEquals("inline; filename=\"result.pdf\"", fetch.getHeaderField("Content-disposition"));
        // The fetched size equals the size the render reported, and the body starts with the PDF
        // header.
        assertEquals(result.getRenderSizeBytes(), pdf.length);
        assertTrue(new String(pdf, 0, 5, StandardCharsets.ISO_8859_1).equals("%PDF-"));
        File pickedUp = new File(System.getProperty("java.io.tmpdir"), result.getPickupFile());
        // Waits at most 50 × 100 ms = 5 s for the file to vanish, because deletion happens after
        // the response has been written.
        for (int i = 0; i < 50 && pickedUp.exists(); i++) {
            Thread.sleep(100); // the servlet deletes it once the answer is written
        }
        assertFalse(pickedUp.exists());

        assertEquals("You must specify a format",
                service.render(null, "/letters/Invoice.doc", new ArrayList<String>(), "{}").getErrorMessage());
        // Truncated JSON data is rejected with a message that starts with the given text.
        assertTrue(service.render(null, "/letters/Invoice.doc", List.of("pdf"), "{\"customer\":")
                .getErrorMessage().startsWith("Your data is not in a valid format:"));
    }

    /**
     * Only writes the body; the request completes when a caller reads the response code or a
     * stream.
     */
    private static HttpURLConnection post(String path, String body, String contentType) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", contentType);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return conn;
    }

    /**
     * On 200 returns null; otherwise returns the error body so the caller can check its message.
     */
    private static String render(JSONObject request, int expectedStatus) throws Exception {
        HttpURLConnection conn = post("/rs/render", request.toString(), "application/json; charset=utf-8");
        assertEquals(expectedStatus, conn.getResponseCode());
        return expectedStatus == 200 ? null : new String(conn.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    void renderServiceAnswersSeveralFormatsAsAZip() throws Exception {
        // Two formats are asked for, so the answer is a zip. The data holds '&', '<' and '>' to
        // check that they are escaped in the rendered document.
        JSONObject request = new JSONObject().put("templateName", "/letters/Invoice.doc").put("outputName", "invoice")
                .put("outputFormat", "pdf,odt").put("accessKey", "render-key")
                .put("data", new JSONObject().put("customer", "Smith & <Sons>").put("amount", "7"));
        HttpURLConnection conn = post("/rs/render", request.toString(), "application/json; charset=utf-8");
        assertEquals(200, conn.getResponseCode());
        assertEquals("application/zip", conn.getContentType());
        List<String> names = new ArrayList<String>();
        String content = null;
        try (ZipInputStream zip = new ZipInputStream(conn.getInputStream())) {
            // Entries are read in order. An .odt entry is itself a zip, so it is unpacked in
            // memory to find its content.xml.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                names.add(entry.getName());
                byte[] bytes = zip.readAllBytes();
                if (entry.getName().endsWith(".odt")) {
                    try (ZipInputStream odt = new ZipInputStream(new ByteArrayInputStream(bytes))) {
                        for (ZipEntry part; (part = odt.getNextEntry()) != null;) {
                            if (part.getName().equals("content.xml")) {
                                content = new String(odt.readAllBytes(), StandardCharsets.UTF_8);
                            }
                        }
                    }
                }
            }
        }
        // One entry per format, in the requested order, named outputName plus the format's
        // extension.
        assertEquals(List.of("invoice.pdf", "invoice.odt"), names);
        assertTrue(content.contains("Invoice for Smith &amp; &lt;Sons&gt;"), content);
        assertTrue(content.contains("Total due: 7 EUR"), content);

        // put changes the same JSONObject, so the next call must set the access key back before it
        // changes the template name.
        assertTrue(render(request.put("accessKey", "wrong"), 403).contains("Access key refused"));
        assertTrue(render(request.put("accessKey", "render-key").put("templateName", "/none.doc"), 404)
                .contains("Unknown template: /none.doc"));
        // A body that is not JSON is answered with 400.
        HttpURLConnection bad = post("/rs/render", "{not json", "application/json");
        assertEquals(400, bad.getResponseCode());
    }

    @Test
    void testRenderServletStreamsTheDocumentBack() throws Exception {
        // Clears the key in the preferences and restarts the engine with an empty key, so the form
        // below is posted without any key.
        com.lanrarix.webserver.launch.WebServerPreferencesStore.getPrefs().setAccessKey("");
        TestSupport.startEngine(TEMPLATES.getPath(), "");
        // formatDOC=on picks the Word format; the template name and data are URL-encoded form
        // fields.
        String form = "formatDOC=on&templateName=" + URLEncoder.encode("/letters/Invoice.doc", "UTF-8") + "&data="
                + URLEncoder.encode("{\"customer\":\"Jane\",\"amount\":\"3\"}", "UTF-8");
        HttpURLConnection conn = post("/testrender", form, "application/x-www-form-urlencoded");
        assertEquals(200, conn.getResponseCode());
        assertEquals("application/msword", conn.getContentType());
        assertEquals("attachment; filename=\"result.doc\"", conn.getHeaderField("Content-disposition"));
        byte[] doc = conn.getInputStream().readAllBytes();
        // Checks the first two bytes of the returned document.
        assertEquals((byte) 0xD0, doc[0]);
        assertEquals((byte) 0xCF, doc[1]);

        // reached under a name that only the browser resolves
        try (Socket socket = new Socket("localhost", port)) {
            socket.getOutputStream().write(("POST /testrender HTTP/1.0\r\nHost: console.invalid\r\n"
                    + "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: " + form.length()
                    + "\r\n\r\n" + form).getBytes(StandardCharsets.UTF_8));
            // The first 12 bytes of the reply hold the protocol and the status code.
            String status = new String(socket.getInputStream().readNBytes(12), StandardCharsets.ISO_8859_1);
            assertEquals("HTTP/1.1 200", status);
        }
    }
}
