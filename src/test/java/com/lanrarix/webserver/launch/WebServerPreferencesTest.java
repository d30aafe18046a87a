/*
 * Tests the stored web-server preferences against the raw preferences node they live in. Secrets
 * are stored encoded but read back as set, and a licence key written in plain form is read as it
 * is. Custom properties and extra settings round-trip, and the store's main method prints the
 * settings as XML. Each test starts from an empty node with no extraSettings child.
 */
package com.lanrarix.webserver.launch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class WebServerPreferencesTest {
    /**
     * The same node the preferences store writes to, read directly to see the values as they are
     * stored.
     */
    private final Preferences node = Preferences.userRoot().node("/com/lanrarix/webserver");
    private final WebServerPreferences prefs = WebServerPreferencesStore.getPrefs();

    @BeforeEach
    void clear() throws BackingStoreException {
        node.clear();
        // Extra settings live in a child node, which clear() does not remove, so that node is
        // removed separately.
        node.node("extraSettings").removeNode();
    }

    @Test
    void secretsAreKeptEncryptedAndReadBack() throws BackingStoreException {
        // An unset admin password reads as "", and prefsExist is false while nothing is stored.
        assertEquals("", prefs.getAdminPassword());
        assertFalse(WebServerPreferencesStore.prefsExist());

        prefs.setAdminPassword("admin secret");
        prefs.setAccessKey("key-123");
        prefs.setMailUserPw("mail pw");
        prefs.setLicenseKey("lanrarix.key=abc\nlanrarix.site=x\nVERIFIER");

        assertEquals("admin secret", prefs.getAdminPassword());
        assertEquals("key-123", prefs.getAccessKey());
        assertEquals("mail pw", prefs.getMailUserPw());
        assertEquals("lanrarix.key=abc\nlanrarix.site=x\nVERIFIER", prefs.getLicenseKey());
        // The raw stored values must not contain the words set above, which shows they are not
        // kept in plain text.
        for (String key : new String[] {"adminPw", "accessKey", "mailUserPw", "licenseKey"}) {
            String stored = node.get(key, null);
            assertFalse(stored.contains("secret") || stored.contains("key") || stored.contains("pw"), stored);
        }
        assertTrue(WebServerPreferencesStore.prefsExist());
    }

    @Test
    void licenceKeyInPlainFileFormIsReadAsItIs() {
        // Written straight into the node in its plain multi-line form, bypassing the setter; the
        // getter returns it unchanged.
        node.put("licenseKey", "lanrarix.key=plain\nlanrarix.site=somewhere\nAB-CD");
        assertEquals("lanrarix.key=plain\nlanrarix.site=somewhere\nAB-CD", prefs.getLicenseKey());
    }

    @Test
    void customPropertiesAndExtraSettingsRoundTrip() throws BackingStoreException {
        // getExtraSettings gives null, not an empty list, while none are stored.
        assertNull(prefs.getExtraSettings());
        prefs.setCustomProperties("a.b=1\nc.d = two");
        prefs.setExtraSetting("colour", "blue");
        prefs.setExtraSetting("empty", null);

        assertEquals("a.b=1\nc.d = two", prefs.getCustomProperties());
        assertFalse(node.get("customProperties", "").contains("a.b"));
        List<String[]> extra = prefs.getExtraSettings();
        assertEquals(2, extra.size());
        for (String[] setting : extra) {
            // An extra setting set to null reads back as "".
            assertEquals("colour".equals(setting[0]) ? "blue" : "", setting[1]);
        }
    }

    @Test
    void mainPrintsTheStoredSettingsAsXml() throws Exception {
        prefs.setWorkingArea("/some/where");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // main prints to System.out, so output is captured in a buffer and the real stream is
        // restored in finally.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            WebServerPreferencesStore.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String xml = printed.toString("UTF-8");
        assertTrue(xml.startsWith("<?xml"), xml);
        assertTrue(xml.contains("<entry key=\"workingArea\" value=\"/some/where\"/>"), xml);
    }
}
