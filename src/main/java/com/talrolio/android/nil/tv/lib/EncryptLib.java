package com.talrolio.android.nil.tv.lib;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the operation log with AES (CBC, PKCS5 padding). The key is the SHA-256 of the
 * password's UTF-8 bytes. Each encrypt gives a fresh random 16-byte IV followed by the cipher
 * text, so records appended one after another (OperationLog, Wi-Fi off) still decrypt as one
 * run: only each later record's IV block comes out as 16 unreadable bytes.
 */
public class EncryptLib {
	private static final String transformation = "AES/CBC/PKCS5Padding";
	private static final int iv_length = 16;

	private SecretKeySpec key = null;

	public EncryptLib(String password) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		key = new SecretKeySpec(md.digest(password.getBytes("UTF-8")), "AES");
	}

	/**
	 * The IV, then the cipher text of the string's UTF-8 bytes.
	 */
	public byte[] encrypt(String content) throws Exception {
		byte[] iv = new byte[iv_length];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(transformation);
		cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
		byte[] data = cipher.doFinal(content.getBytes("UTF-8"));
		byte[] result = new byte[iv_length + data.length];
		System.arraycopy(iv, 0, result, 0, iv_length);
		System.arraycopy(data, 0, result, iv_length, data.length);
		return result;
	}

	/**
	 * The text back from what encrypt gave. Throws when the data is too short, not whole
	 * blocks, or was made with another password (bad padding).
	 */
	public String decrypt(byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance(transformation);
		cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, iv_length));
		return new String(cipher.doFinal(data, iv_length, data.length - iv_length), "UTF-8");
	}
}
