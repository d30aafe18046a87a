/*
 * Checks that DynamicLoggingConfig.configureLogging sends log4j output into a dated server log
 * file inside the given folder, and that it throws when the folder cannot be made. After each test
 * the classpath log4j.properties setup is restored so later tests log as before.
 */
package com.lanrarix.webserver.server.log;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DynamicLoggingConfigTest {

    @AfterEach
    void restoreConsoleLogging() {
        // Drops every appender and level the test installed before the classpath properties are
        // read again, so no file appender into the removed temporary folder stays attached.
        LogManager.resetConfiguration();
        org.apache.log4j.PropertyConfigurator.configure(getClass().getResource("/log4j.properties"));
    }

    @Test
    void writesTheServerLogIntoTheGivenFolder(@TempDir Path dir) throws Exception {
        File logs = dir.resolve("logs").toFile();
        // The second argument is 14 days in milliseconds: 14 × 24 × 3600 × 1000 = 1,209,600,000,
        // with 14L keeping the product a long.
        DynamicLoggingConfig.configureLogging(logs, 14L * 24 * 3600 * 1000);
        Logger.getLogger("some.engine.Class").info("hello from the test");

        // The expected name uses the local date at assertion time in yyyy-MM-dd form; on failure
        // the message lists what the folder holds instead.
        File log = new File(logs, "server-" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log");
        assertTrue(log.isFile(), String.join(",", logs.list()));
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("hello from the test"));
    }

    @Test
    void refusesAFolderItCannotWrite(@TempDir Path dir) throws Exception {
        File notAFolder = dir.resolve("plain-file").toFile();
        // A one-byte regular file stands where a folder is needed, so a logs folder beneath it
        // cannot be created.
        Files.write(notAFolder.toPath(), new byte[1]);
        assertThrows(InvalidLoggingConfigurationException.class,
                () -> DynamicLoggingConfig.configureLogging(new File(notAFolder, "logs"), 1000));
    }
}
