/*
 * Hashes a password with SHA-256 and returns the digest as a hex string.
 */
package com.talrolio.android.nil.tv.lib;

import java.security.MessageDigest;

/**
 * The form in which the log's password goes with an upload (LogUploadThread's "password="
 * query parameter): never the password itself, but the SHA-256 of its UTF-8 bytes as 64
 * lower-case hex digits, which the receiver checks against the password it knows.
 */
public class LogCipherPassword {

	public static String encrypt(String password) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		byte[] digest = md.digest(password.getBytes("UTF-8"));
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < digest.length; i++) {
			// The & 0xff stops sign extension, so byte -1 prints as "ff".
			sb.append(String.format("%02x", digest[i] & 0xff));
		}
		return sb.toString();
	}
}
