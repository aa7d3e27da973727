/*
 * Encrypts and decrypts strings with a key derived from any string; each call makes its own
 * Cipher, so calls share no state.
 */
package com.dalviria.zaltavan.rautils.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 (CBC, PKCS5 padding) keyed from a string; the random IV leads the Base64 text.
 */
public class AESUtil {

	private static SecretKeySpec keyFor(String key) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		// Uses the first 16 bytes of the SHA-256 digest of the key's UTF-8 bytes, so a key string
		// of any length gives a 128-bit key.
		return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
	}

	public static String encrypt128(String key, String plain) throws Exception {
		byte[] iv = new byte[16];
		// A fresh random IV per call makes the same text encrypt differently each time; it goes in
		// front so decrypt128 can read it back.
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, keyFor(key), new IvParameterSpec(iv));
		byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
		byte[] out = new byte[iv.length + body.length];
		System.arraycopy(iv, 0, out, 0, iv.length);
		System.arraycopy(body, 0, out, iv.length, body.length);
		// Example: 'hello' is 5 bytes, padded to 16, so 16 IV plus 16 body bytes give 44 Base64
		// characters.
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	public static String decrypt128(String key, String cipherText) throws Exception {
		byte[] in = Base64.decode(cipherText, Base64.NO_WRAP);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, keyFor(key), new IvParameterSpec(in, 0, 16));
		// Decrypts only the bytes after the 16-byte IV; a wrong key or altered text usually throws
		// at the padding check.
		return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
	}
}
