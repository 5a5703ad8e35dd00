/*
 * Encrypts and decrypts short strings with DES under a text key. Both directions build a fresh
 * cipher from the key, and the Base64 output of encrypt is exactly what decrypt expects as input.
 */
package com.miratra;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/** DES with an 8-byte text key; the cipher text travels as Base64. */
public class CryptoUtil {
	/**
	 * DESKeySpec reads the first 8 bytes of the key's UTF-8 form, so a key shorter than 8 bytes
	 * fails with InvalidKeyException.
	 */
	private static Cipher cipher(int mode, String key)
			throws InvalidKeyException, InvalidKeySpecException, NoSuchPaddingException {
		try {
			SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(mode, factory.generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.UTF_8))));
			return cipher;
		} catch (NoSuchAlgorithmException e) {
			// Every Java and Android runtime ships DES.
			throw new IllegalStateException(e);
		}
	}

	public static String encrypt(String text, String key) throws InvalidKeyException, InvalidKeySpecException,
			NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		// PKCS5 padding rounds up to the next 8-byte block. For example, 5 bytes of text give 8
		// bytes and 12 Base64 characters, while exactly 8 bytes give 16, because a full padding
		// block is added.
		byte[] data = cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8));
		// NO_WRAP keeps the result on one line, and decrypt decodes with the same flag.
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public static String decrypt(String text, String key) throws InvalidKeyException, InvalidKeySpecException,
			NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		// A wrong key most often surfaces here as BadPaddingException when the padding check
		// fails.
		byte[] data = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(text, Base64.NO_WRAP));
		return new String(data, StandardCharsets.UTF_8);
	}
}
