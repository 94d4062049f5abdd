/*
 * Turns a password into an AES key once, in the constructor, and then encrypts or decrypts log
 * text with it. encrypt makes one length-prefixed record per call. decrypt walks a buffer of such
 * records, decrypts each with its own IV and joins the texts.
 */
package com.talrolio.android.nil.tv.lib;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the operation log with AES-GCM. The key is the SHA-256 of the password's UTF-8 bytes.
 * Each encrypt gives one record: its length (4 bytes), a fresh random 12-byte IV and the cipher
 * text with its 16-byte tag. Records appended one after another (OperationLog, Wi-Fi off) decrypt
 * as one run, and any record made with another password, or damaged, fails the decrypt.
 */
public class EncryptLib {
	private static final String transformation = "AES/GCM/NoPadding";
	private static final int iv_length = 12;
	private static final int tag_bits = 128;

	private SecretKeySpec key = null;

	public EncryptLib(String password) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		// SHA-256 gives 32 bytes, so the key is AES-256.
		key = new SecretKeySpec(md.digest(password.getBytes("UTF-8")), "AES");
	}

	/**
	 * One record: the length of what follows, the IV, then the cipher text of the string's UTF-8
	 * bytes.
	 */
	public byte[] encrypt(String content) throws Exception {
		byte[] iv = new byte[iv_length];
		// A new random IV for every record, since GCM needs a different IV for each encryption
		// under one key.
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(transformation);
		cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(tag_bits, iv));
		byte[] data = cipher.doFinal(content.getBytes("UTF-8"));
		// For 10 bytes of UTF-8 text, data is 26 bytes (10 + 16 for the tag). The length field
		// holds 38, and the record is 42 bytes.
		ByteBuffer result = ByteBuffer.allocate(4 + iv_length + data.length);
		result.putInt(iv_length + data.length).put(iv).put(data);
		return result.array();
	}

	/**
	 * The text of all the records in data, in order. Throws when a record is cut short or was
	 * made with another password.
	 */
	public String decrypt(byte[] data) throws Exception {
		ByteBuffer in = ByteBuffer.wrap(data);
		StringBuilder text = new StringBuilder();
		do {
			int length = in.getInt();
			// Anything shorter than 28 bytes (12 IV + 16 tag) cannot be a record, and anything
			// longer than what is left is cut short.
			if (length < iv_length + tag_bits / 8 || length > in.remaining())
				throw new GeneralSecurityException("not a whole record");
			byte[] iv = new byte[iv_length];
			in.get(iv);
			Cipher cipher = Cipher.getInstance(transformation);
			cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(tag_bits, iv));
			// Decrypts the length-12 bytes after the IV in place. A wrong key or changed bytes
			// fail the tag check and throw.
			text.append(new String(cipher.doFinal(data, in.position(), length - iv_length), "UTF-8"));
			// Moves past the cipher text to the next record's length field.
			in.position(in.position() + length - iv_length);
		} while (in.hasRemaining());
		return text.toString();
	}
}
