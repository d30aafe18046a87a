/*
 * Computes MD5 digests as lowercase hex strings for streams, single files or every file under a
 * folder. Each stream goes through digest(MessageDigest, InputStream), which resets the digest,
 * reads to the end through a DigestInputStream and passes the finished hash to getHexString.
 * Folders are walked recursively, and each file's digest is logged at debug level rather than
 * returned.
 */
package com.lanrarix.webserver.server.util;

import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utilities2  {

	private static final Logger log = LogManager.getLogger(MD5Utilities2.class);

	/**
	 * Sub-entries are visited in listFiles order; because the stream digest resets the shared
	 * MessageDigest, each file gets its own hash instead of one combined hash for the folder.
	 */
	static void digest(MessageDigest digest, File file) throws IOException {
		if (file.isDirectory()) {

			File[] subs = file.listFiles();

			for (int i = 0; i < subs.length; i++) {
				digest(digest, subs[i]);
			}
		} else {

			InputStream in = null;

			try {

				in = new BufferedInputStream(new FileInputStream(file));
				log.debug(digest(digest, in) + " : " + file.getName());

			} finally {

				if (in != null) in.close();

			}

		}
	}

	public static String getMD5Hash(File theFile) throws IOException {
		MessageDigest digest = getMD5Digest();

		FileInputStream inputStream = new FileInputStream(theFile);
		try {
			return digest(digest, inputStream);
		} finally {
			FileUtilities.close(inputStream);
		}

	}

	public static String getMD5Hash(InputStream in) throws IOException {
		MessageDigest digest = getMD5Digest();
		return digest(digest, in);
	}

	/**
	 * Returns null, after logging the error, when no MD5 provider is available.
	 */
	public static MessageDigest getMD5Digest() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException nsae) {
			log.error("Could not instantiate MessageDigest", nsae);
			return null;
		}
	}

	public static String getHexString(MessageDigest digest, DigestInputStream in) throws IOException {
		StringBuffer hexString = new StringBuffer();
		// digest() finishes the hash and resets the MessageDigest, so the value can be read only
		// once per stream.
		byte[] code = digest.digest();
		for (int i = 0, n = code.length; i < n; i++) {
			hexString.append(hexDigit(code[i]));
		}

		return hexString.toString();

	}

	public static String digest(MessageDigest digest, InputStream inStream) throws IOException {
		// Resetting discards bytes left from an earlier use, so one MessageDigest can be reused
		// across files.
		digest.reset();

		DigestInputStream in = new DigestInputStream(inStream, digest);
		byte[] buffer = new byte[4096];

		// The loop only drains the stream; the DigestInputStream feeds every byte read into the
		// digest.
		while (in.read(buffer) != -1) {}

		return getHexString(digest, in);

	}

	/**
	 * Encodes one byte as two lowercase hex characters, high nibble first; masking with 0xf drops
	 * sign extension, so byte 0xAF (-81) gives 10 then 15, that is "af".
	 */
	private static String hexDigit(byte x) {

		StringBuffer sb = new StringBuffer();

		char c;
		c = (char)((x >> 4) & 0xf);
		if (c > 9)
			c = (char)((c - 10) + 97);
		else
			c += '0';
		sb.append(c);
		c = (char)(x & 0xf);
		if (c > 9)
			c = (char)((c - 10) + 97);
		else
			c += '0';
		sb.append(c);
		return sb.toString();

	}

	public static void main(String[] args) throws Exception {

		if (args.length == 1 && "-h".equalsIgnoreCase(args[0])) {
			printUsage();
			System.exit(0);
		}

		MessageDigest digest = MessageDigest.getInstance("MD5");

		if (args.length == 0) {

			log.debug(digest(digest, System.in));

		} else {

			digest(digest, new File(args[0]));

		}
	}

	private static void printUsage() {
		System.out.println("Usage: MD5Utilities2 [file | folder | -h]");
		System.out.println("  no argument: logs the MD5 digest of standard input");
		System.out.println("  file:        logs the MD5 digest of the file, named after it (each file of a folder)");
		System.out.println("  -h:          prints this usage");
		System.out.println("Digests are logged at DEBUG.");
	}
}
