/*
 * Symmetric encryption of config passwords: text is UTF-8 encoded, run through the named cipher in
 * ECB mode with PKCS5 padding, then Base64 encoded, and decryption reverses these steps. The DES
 * methods here and AESCryption differ only in algorithm and key.
 */
package quararix.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import quararix.QuararixException;

/** DES for the repository password in the config XML, as Base64 text. */
public class EncryptUtil {
	/**
	 * DES needs an 8-byte key, and changing these bytes makes every stored DES password
	 * undecryptable.
	 */
	private static final byte[] DES_KEY = "Qx-C0nf!".getBytes(StandardCharsets.UTF_8);

	public static String encryptDES(String text) {
		return encrypt("DES", DES_KEY, text);
	}

	public static String decryptDES(String text) {
		return decrypt("DES", DES_KEY, text);
	}

	static String encrypt(String algorithm, byte[] key, String text) {
		if (text == null) {
			return null;
		}
		return Base64.getEncoder().encodeToString(crypt(algorithm, key, Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8)));
	}

	static String decrypt(String algorithm, byte[] key, String text) {
		if (text == null) {
			return null;
		}
		// Surrounding whitespace is trimmed before Base64 decoding; malformed Base64 throws
		// IllegalArgumentException rather than QuararixException.
		return new String(crypt(algorithm, key, Cipher.DECRYPT_MODE, Base64.getDecoder().decode(text.trim())), StandardCharsets.UTF_8);
	}

	private static byte[] crypt(String algorithm, byte[] key, int mode, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance(algorithm + "/ECB/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(key, algorithm));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			// A wrong key or corrupt ciphertext surfaces here as a padding error wrapped in
			// UNKOWN_ERROR.
			throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
		}
	}
}
