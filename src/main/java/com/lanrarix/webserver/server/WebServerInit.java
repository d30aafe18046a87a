/*
 * Starts and stops the document server from stored web-server preferences. init reads the
 * preferences, and doStartup checks a multi-line license key against a hash-derived verifier and
 * publishes the settings as system properties. It then prepares the working area, logging, the
 * converter pool, the server context and optional mail, and waits for a document converter to come
 * online. Because doStartup sets system properties before DMProperties, WebServerContext and
 * SystemManager are initialised, the order of its steps matters. main uses the same arrange
 * routine to print the verifier line for a pasted key and site.
 */
package com.lanrarix.webserver.server;

import com.lanrarix.SystemManager;
import com.lanrarix.document.DocumentProcessor;
import com.lanrarix.document.converter.ConversionException;
import com.lanrarix.document.converter.NoConvertersRunningException;
import com.lanrarix.document.converter.pool.ConverterPoolException;
import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.PlatformUtilities;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.service.common.WebServerContext;
import com.lanrarix.web.service.common.destination.MailSystem;
import com.lanrarix.web.service.common.destination.MailSystemGatewayProperties;
import com.lanrarix.web.service.common.destination.MailSystemGatewaySpec;
import com.lanrarix.webserver.launch.WebServerPreferences;
import com.lanrarix.webserver.launch.WebServerPreferencesStore;
import com.lanrarix.webserver.server.log.DynamicLoggingConfig;
import com.lanrarix.webserver.server.log.InvalidLoggingConfigurationException;
import com.lanrarix.webserver.server.util.MD5Utilities2;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;

import javax.mail.MessagingException;

public class WebServerInit {

    private static final Logger log = LogManager.getLogger(WebServerInit.class);
    /**
     * 14 * 24 * 60 * 60 * 1000 = 1,209,600,000 ms, passed to the logging configuration as the
     * retention period for files in the logs directory.
     */
    private static final long LOG_RETENTION_PERIOD_MILLIS = 14L * 24L * 60L * 60L * 1000L; // 2 weeks

    /**
     * Runs a full shutdown before init, so SystemManager is released before the properties and
     * context are rebuilt.
     */
    public static void restart() {
        shutdown();
        init();
    }

    /**
     * Performs web server initialisation. This sets up, among other things:
     * <ul>
     * <li>temporary working area
     * <li>report template storage area
     * <li>demo templates
     * <li>logging
     * </ul>
     * The server is also started in the document processing sense.
     */
    public static void init() {
        // Nothing starts unless stored preferences exist; otherwise init only logs and returns.
        log.info("starting up Lanrarix");

        try {

            if (WebServerPreferencesStore.prefsExist()) {
                final WebServerPreferences prefs = WebServerPreferencesStore.getPrefs();
                doStartup(prefs);

                // The listener is registered only after doStartup returns normally, so a failed
                // startup leaves no access-key listener. Later changes to the "accessKey"
                // preference are pushed straight into WebServerContext without a restart.
                prefs.addChangeListener(new PreferenceChangeListener() {
                    @Override
                    public void preferenceChange(final PreferenceChangeEvent evt) {
                        if (prefs != null && "accessKey".equals(evt.getKey())) {
                            WebServerContext.updateAccessKey(prefs.getAccessKey());
                        }
                    }
                });
            }
        } catch (final BackingStoreException e) {
            log.error("Unable to determine preferences for server", e);
        } catch (final StartupException e) {
            log.error("Cannot start up.", e);
        }

    }

    public static void shutdown() {

        System.out.println("Shutting down");
        System.out.flush();

        log.info("Shutting down lanrarix");

        // The garbage-collection loop below runs after this release and only requests collection;
        // the JVM may ignore the requests.
        SystemManager.release();

        // repeatedly request garbage collection to free released resources
        for (int i = 0; i < 15; i++) {
            System.gc();
        }
    }

    /**
     * Set up document output directories etc. Make sure the root working directory has actually been
     * touched
     * 
     * @param prefs
     * @throws StartupException
     */
    private static void doStartup(final WebServerPreferences prefs) throws StartupException {

        // prepare system with Lanrarix properties
        final BufferedReader reader = new BufferedReader(new StringReader(prefs.getLicenseKey()));
        final List<String> lines = new ArrayList<String>();

        String line;
        try {
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (final IOException e) {
            final String msg = new StringBuilder("Unable to read license key:").append(e.getMessage()).toString();
            log.error(msg, e);
            throw new StartupException(msg);
        }

        if (lines.size() < 3) {
            final String msg = "Your license key is not valid";
            log.error("Your license key is not valid");
            throw new StartupException("Your license key is not valid");
        }

        String key = lines.get(0);
        final StringBuilder sb = new StringBuilder();
        for (int i = 1; i < lines.size() - 1; i++) {
            sb.append(lines.get(i));
        }
        String site = sb.toString();
        final String webVerifier = lines.get(lines.size() - 1);

        // For verification, each literal backslash-n-backslash sequence in the site becomes
        // backslash-n-backslash-backslash-n before hashing. The full key and site lines are
        // hashed, including their "lanrarix.key=" and "lanrarix.site=" prefixes, which are
        // stripped only afterwards.
        final String site2 = site.replaceAll("\\\\n\\\\", "\\\\n\\\\\\\\n");
        if (!webVerified(key, site2, webVerifier)) {
            final String msg = "Your license key is not valid";
            log.error("Your license key is not valid");
            throw new StartupException("Your license key is not valid");
        }

        // After verification, the same backslash-n-backslash sequence is turned into a real
        // newline in the site value that is stored.
        site = site.replaceAll("\\\\n\\\\", "\n");
        if (key.startsWith("lanrarix.key=")) {
            key = key.substring("lanrarix.key=".length());
        }

        if (site.startsWith("lanrarix.site=")) {
            site = site.substring("lanrarix.site=".length());
        }

        System.setProperty("lanrarix.key", key);
        System.setProperty("lanrarix.site", site);
        System.setProperty("lanrarix.openoffice.location", prefs.getOfficeLocation().trim());

        // create, check and prepare the working directory
        final File workingDir = new File(prefs.getWorkingArea());
        log.info(new StringBuilder("Working Area located at:").append(workingDir.getAbsolutePath()).toString());

        // The result of mkdirs is not checked; the canRead and canWrite tests below are what
        // reject a directory that could not be created or used.
        workingDir.mkdirs();
        if (!workingDir.canRead()) {
            throw new StartupException("Unable to read the working directory");
        }
        if (!workingDir.canWrite()) {
            throw new StartupException("Unable to write to the working directory");
        }

        // create, check and prepare the template storage directory

        final String templateStoreLocation =
                new StringBuilder(workingDir.getAbsolutePath()).append("/templateStore").toString();

        System.setProperty("lanrarix.template.store.location", templateStoreLocation);

        // The plain-text markup prefix and suffix are set only as a pair. If either one is empty,
        // both properties are cleared so that no stale value survives from a previous start.
        if (!StringUtilities.isEmpty(prefs.getTemplateMarkupPrefix())
                && !StringUtilities.isEmpty(prefs.getTemplateMarkupSuffix())) {
            System.setProperty("lanrarix.analyzer.field.plainText.prefix", prefs.getTemplateMarkupPrefix().trim());
            System.setProperty("lanrarix.analyzer.field.plainText.suffix", prefs.getTemplateMarkupSuffix().trim());
        } else {
            System.clearProperty("lanrarix.analyzer.field.plainText.prefix");
            System.clearProperty("lanrarix.analyzer.field.plainText.suffix");
        }

        // Configure any custom properties
        if (!StringUtilities.isEmpty(prefs.getCustomProperties())) {
            final String rawCustomPrefs = prefs.getCustomProperties();
            final String[] customPrefsLines = rawCustomPrefs.split("\n");
            if (customPrefsLines != null) {
                for (int i = 0; i < customPrefsLines.length; i++) {
                    if (!StringUtilities.isEmpty(customPrefsLines[i])) {
                        // The split uses a limit of 2, so only the first '=' separates key from
                        // value. For example, "a.b=x=y" sets property "a.b" to "x=y". Blank lines
                        // are skipped silently, while lines with no '=' or an empty side are
                        // logged and ignored.
                        final String[] kv = customPrefsLines[i].split("=", 2);
                        if (kv != null && kv.length == 2 && !StringUtilities.isEmpty(kv[0])
                                && !StringUtilities.isEmpty(kv[1])) {

                            final String customKey = kv[0].trim();
                            final String customVal = kv[1].trim();
                            log.info(new StringBuilder("Setting custom key=val : ").append(customKey).append("=")
                                    .append(customVal).toString());
                            System.setProperty(customKey, customVal);
                        } else {
                            log.warn(new StringBuilder("Custom Property ignored (bad format): [")
                                    .append(customPrefsLines[i]).append("]").toString());
                        }
                    }
                }
            }
        }
        try {
            // Logging is configured after all preference-derived properties are set, in a logs
            // folder under the working area.
            DynamicLoggingConfig.configureLogging(new File(workingDir, "logs"), LOG_RETENTION_PERIOD_MILLIS);
        } catch (final InvalidLoggingConfigurationException e) {
            e.printStackTrace();
            throw new StartupException(e.getMessage());
        }

        boolean mailEnabled = false;
        // Boolean.valueOf yields true only for "true" in any letter case, so any other non-empty
        // text leaves mail disabled.
        if (!StringUtilities.isEmpty(prefs.getMailServiceEnabled())) {
            mailEnabled = Boolean.valueOf(prefs.getMailServiceEnabled()).booleanValue();
        }

        final File sampleTemplates = new File(workingDir + "/sampleTemplates");
        sampleTemplates.mkdirs();

        // The sample templates folder is put ahead of the configured templates source, joined with
        // ';'.
        final String extendedTemplatesSource = sampleTemplates.getPath() + ";" + prefs.getTemplatesSource();

        final StringBuilder instances = new StringBuilder();
        final boolean isWindows = PlatformUtilities.isWindows();
        final int cMaxConverters = 20;

        // Builds a comma-separated list of 20 identical executable names, for example
        // "soffice,soffice,...,soffice" on non-Windows platforms, which overrides the converter
        // pool configuration.
        for (int i = 0; i < cMaxConverters; i++) {
            if (i > 0) {
                instances.append(',');
            }
            instances.append(isWindows ? "soffice.exe" : "soffice");
        }

        System.setProperty("lanrarix.document.converter.pool.config.override", instances.toString());

        // DMProperties is released and initialised again only after every system property above
        // has been set.
        DMProperties.release();
        DMProperties.initialise();

        WebServerContext.setLocalServerContext(extendedTemplatesSource, templateStoreLocation,
                prefs.getTemplateMarkupPrefix(), prefs.getTemplateMarkupSuffix(), true, mailEnabled,
                DMProperties.getBoolean("lanrarix.analyzer.field.allowPadded", true),
                prefs.getAccessKey());

        SystemManager.initialise();

        if (mailEnabled) {
            log.info("Initialising mail system");
            // A mail start-up failure is logged and startup continues without mail.
            try {
                MailSystem
                        .initialise(new MailSystemGatewaySpec[] { new MailSystemGatewaySpec(
                                1,
                                new MailSystemGatewayProperties("localGateway", prefs.getMailConnectTimeout(),
                                        prefs.getMailFromAddress(), prefs.getMailHostName(), prefs.getMailHostPort(),
                                        prefs.getMailUserName(), prefs.getMailUserPw(),
                                        10)) });
            } catch (final MessagingException e) {
                log.error("Unable to start mail system", e);
            }
        } else {
            log.info("Mail System disabled");
        }

        // wait up to 30 seconds for a converter to come online

        boolean run = true;
        // Polls every 300 ms for up to 30 seconds. The loop ends early on an online converter, a
        // pool error or an interrupt, and the single check after the loop decides whether startup
        // fails.
        final long endTime = System.currentTimeMillis() + 30000;

        while (run) {
            if (System.currentTimeMillis() > endTime) {
                run = false;
                break;
            }
            try {
                if (DocumentProcessor.hasOnlineConverters()) {
                    break;
                }
            } catch (final ConverterPoolException e) {
                run = false;
                break;
            }
            try {
                Thread.sleep(300);
            } catch (final InterruptedException e) {
                run = false;
                log.warn("Startup wait interrupted");
                break;
            }
        }

        // do we have a converter?

        try {
            if (!DocumentProcessor.hasOnlineConverters()) {
                throw new StartupException("Server failed to start.  Please check the logged output.");
            }
        } catch (final ConverterPoolException e) {
            throw new StartupException("Server failed to start.  Please check the logged output.");
        }

        // install the welcome template
        try {
            // The welcome template is copied only once a converter is online. Any failure here is
            // logged as a warning and does not stop the server.
            installDemoTemplates(sampleTemplates);
        } catch (final Exception e) {
            log.warn("Error installing demo template", e);
        }
    }

    private static void installDemoTemplates(final File copyToDir) throws IOException, ConversionException,
            TemplateStoreException, NoConvertersRunningException {
        final TemplateIdentifier templateId = new TemplateIdentifier("WelcomeTemplate.doc", "samples");
        // The stream is loaded from the classpath next to this class and written into copyToDir,
        // under the file name held by the template identifier.
        final InputStream origTemplateStream =
                WebServerInit.class.getClassLoader().getResourceAsStream(
                        "com/lanrarix/webserver/server/WelcomeTemplate.doc");

        FileUtilities.storeToFile(origTemplateStream, new File(copyToDir.getPath(), templateId.getName()));
    }

    /**
     * Passes when the string computed by arrange from the key and site lines equals the supplied
     * verifier exactly, so case and dashes must match.
     */
    private static boolean webVerified(final String key, final String site, final String webKey) {
        boolean result = false;

        result = arrange(key, site, site, key).equals(webKey);

        return result;
    }

    /**
     * Builds the reversed site, then the text "webs", then the key, and hashes its bytes in the
     * platform default charset. The first five hash characters are moved to the end behind "d5",
     * the result is upper-cased, and every fifth character except the last is overwritten with
     * '-'. For example, "abcdefghij" becomes "ABCDEFGHIJ", and then index 4 becomes '-', giving
     * "ABCD-FGHIJ". On an IOException the empty initial result is returned after logging.
     */
    private static String arrange(final String key, final String site, final String vocation, final String lacksady) {
        String result = "";

        String toDecode = "" + vocation + lacksady;

        toDecode = new StringBuilder(site).reverse().toString() + "webs" + key;
        final InputStream in = new ByteArrayInputStream(toDecode.getBytes());
        try {
            final String md5 = MD5Utilities2.getMD5Hash(in);
            final String pt1 = md5.substring(0, 5);
            final String pt2 = md5.substring(5);

            final String arranged = pt2 + "d5" + pt1;

            final StringBuilder sb = new StringBuilder(arranged.toUpperCase());
            // The loop stops one short of the end, so a character at the final index is never
            // replaced even when its position is a multiple of five.
            for (int i = 0; i < sb.length() - 1; i++) {
                if ((i + 1) % 5 == 0) {
                    sb.setCharAt(i, '-');
                }
            }

            result = sb.toString();

        } catch (final IOException e) {
            log.error("Unable to use MD5", e);
        }

        return result;
    }

    /**
     * Console helper that prints the verifier line for a key line and site lines typed or pasted
     * in, followed by a self-check using webVerified.
     */
    public static void main(final String[] args) throws IOException {
        System.out
                .println("Paste:lanrarix.key=.... and lanrarix.site=.... lines below followed by a blank line and the result will be spit...");

        // Discards any bytes already waiting on standard input so that only text entered after the
        // prompt is read.
        while (System.in.available() > 0) {
            System.in.read();
        }

        final BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
        String line;
        final ArrayList<String> lines = new ArrayList<String>();

        System.out.print(">");
        System.out.flush();

        // Reading stops at the first blank or whitespace-only line or at end of input. At least
        // two lines must be entered, or the get calls below throw IndexOutOfBoundsException.
        while ((line = br.readLine()) != null) {
            if ("".equals(line.trim())) {
                break;
            }
            lines.add(line);
        }

        final String keyLine = lines.get(0);
        String siteLine = lines.get(1);

        for (int i = 2; i < lines.size(); i++) {
            // Extra site lines are joined with a literal backslash and 'n', not a newline, which
            // matches the escaped form doStartup expects in the site.
            siteLine = new StringBuilder(siteLine).append("\\n").append(lines.get(i)).toString();
        }

        final String webkey = arrange(keyLine, siteLine, null, null);

        System.out.println("Resulting Web key (copy to panel):");

        for (final String l : lines) {
            System.out.println(l);
        }
        System.out.println(webkey);
        System.out.println(new StringBuilder("Verifies:").append(webVerified(keyLine, siteLine, webkey)).toString());

    }
}
