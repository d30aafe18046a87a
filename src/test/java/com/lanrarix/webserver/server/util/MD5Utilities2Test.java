/*
 * Checks MD5Utilities2 in two ways. getMD5Hash must give the lowercase hex digest of a file or
 * stream, and main must log digests at DEBUG: of standard input when given no arguments, and of
 * each file in a folder when given one. The second test holds one hash in the middle of its read
 * until another hash has finished. This shows that concurrent calls keep separate digest state.
 */
package com.lanrarix.webserver.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MD5Utilities2Test {

    @Test
    void digestsFilesAndStandardInput(@TempDir Path dir) throws Exception {
        File file = dir.resolve("abc.txt").toFile();
        Files.write(file.toPath(), "abc".getBytes("UTF-8"));
        // The expected digest of the three bytes "abc" as 32 lowercase hex digits.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Utilities2.getMD5Hash(file));

        Logger logger = Logger.getLogger(MD5Utilities2.class);
        StringWriter logged = new StringWriter();
        // Captures the class's log lines as "LEVEL message" so the assertions can match exact
        // text. The level is raised to DEBUG here and restored with System.in in the finally
        // block, so other tests see the logger unchanged.
        WriterAppender appender = new WriterAppender(new PatternLayout("%p %m%n"), logged);
        logger.addAppender(appender);
        Level level = logger.getLevel();
        logger.setLevel(Level.DEBUG);
        InputStream in = System.in;
        try {
            // With empty standard input, main with no arguments must log the empty-input digest
            // followed directly by a newline, as the first assertion expects.
            System.setIn(new ByteArrayInputStream(new byte[0]));
            MD5Utilities2.main(new String[0]);
            // Given the folder holding abc.txt, main must log that file's line as digest, " : ",
            // file name.
            MD5Utilities2.main(new String[] {dir.toString()});
        } finally {
            System.setIn(in);
            logger.setLevel(level);
            logger.removeAppender(appender);
        }
        assertTrue(logged.toString().contains("DEBUG d41d8cd98f00b204e9800998ecf8427e\n"), logged.toString());
        assertTrue(logged.toString().contains("DEBUG 900150983cd24fb0d6963f7d28e17f72 : abc.txt"), logged.toString());
    }

    @Test
    void concurrentHashesDigestTheirOwnBytes() throws Exception {
        CountDownLatch firstRead = new CountDownLatch(1);
        CountDownLatch secondDone = new CountDownLatch(1);
        // hands "aaa" over only once another hash has run in between
        InputStream slow = new InputStream() {
            // The first bulk read hands out three bytes and every later one reports end of stream,
            // so the digest covers exactly "aaa".
            boolean read;

            @Override
            public int read() {
                return -1;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (read) {
                    return -1;
                }
                read = true;
                // Assumes the caller's buffer has room for three bytes from off.
                Arrays.fill(b, off, off + 3, (byte) 'a');
                // Tells the main thread the first hash has started, then blocks until the second
                // hash is done, so both digests are in progress at the same time.
                firstRead.countDown();
                try {
                    secondDone.await();
                } catch (InterruptedException e) {
                    // An interrupt while waiting is reported as InterruptedIOException, the
                    // IOException that read may throw.
                    throw new InterruptedIOException();
                }
                return 3;
            }
        };
        FutureTask<String> first = new FutureTask<String>(() -> MD5Utilities2.getMD5Hash(slow));
        new Thread(first).start();
        // The second hash starts only once the background one is inside read.
        firstRead.await();
        assertEquals("08f8e0260c64418510cefb2b06eee5cd",
                MD5Utilities2.getMD5Hash(new ByteArrayInputStream("bbb".getBytes("UTF-8"))));
        secondDone.countDown();
        // first.get() rethrows any failure of the background hash wrapped in ExecutionException.
        // Its result must be the digest of "aaa" alone, untouched by the "bbb" hashed meanwhile.
        assertEquals("47bce5c74f589f4867dbd57e9ca9f808", first.get());
    }
}
