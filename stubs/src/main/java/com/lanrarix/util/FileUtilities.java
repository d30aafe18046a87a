/* Stand-in for the document engine (see README, stubs/). */
package com.lanrarix.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtilities {

    /** Reads the whole stream, bufferSize bytes at a time (4096 when not positive), and closes it. */
    public static byte[] readIntoMemory(InputStream in, int bufferSize, int initialSize) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(initialSize, 32));
        try {
            streamOut(in, out, new byte[bufferSize > 0 ? bufferSize : 4096]);
        } finally {
            close(in);
        }
        return out.toByteArray();
    }

    public static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // nothing more to do with it
            }
        }
    }

    public static boolean delete(File f) {
        return f != null && f.delete();
    }

    /** Deletes the file, or the folder with all it holds. */
    public static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        f.delete();
    }

    /** Copies the stream into out. A null stream copies nothing. */
    public static void streamOut(InputStream in, OutputStream out, byte[] buffer) throws IOException {
        if (in == null) {
            return;
        }
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        out.flush();
    }

    /** Writes the stream into the file and closes both. */
    public static void streamOut(InputStream in, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            streamOut(in, out, new byte[4096]);
        } finally {
            close(in);
        }
    }

    /** A new empty file in java.io.tmpdir. */
    public static File createTempFile(String prefix, String suffix) throws IOException {
        return File.createTempFile(prefix, suffix, new File(System.getProperty("java.io.tmpdir")));
    }

    public static void storeToFile(InputStream in, File file) throws IOException {
        file.getParentFile().mkdirs();
        streamOut(in, file);
    }
}
