package com.lanlara.b2c.Capture.secure;

import com.lanlara.b2c.Login.Activity_Avatar_Login;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of the app's own media files. An encrypted file is a random 16-byte IV followed
 * by the AES/CBC/PKCS5 cipher text; the key is the app's 16-byte hash salt.
 */
public class Encryption {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	private static SecretKeySpec key() {
		return new SecretKeySpec(Activity_Avatar_Login.HASH_SALT.getBytes(StandardCharsets.UTF_8), "AES");
	}

	public static void encryptAndSaveBytes(byte[] bytes, String dstFileName) throws IOException {
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
			FileOutputStream out = new FileOutputStream(dstFileName);
			out.write(iv);
			out.write(cipher.doFinal(bytes));
			out.close();
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	/**
	 * The plain bytes, or null when the data is not something encryptAndSaveBytes wrote.
	 */
	public static byte[] decryptBytes(byte[] encrypted) {
		if (encrypted == null || encrypted.length <= IV_LENGTH)
			return null;
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(Arrays.copyOf(encrypted, IV_LENGTH)));
			return cipher.doFinal(encrypted, IV_LENGTH, encrypted.length - IV_LENGTH);
		} catch (GeneralSecurityException e) {
			return null;
		}
	}
}
