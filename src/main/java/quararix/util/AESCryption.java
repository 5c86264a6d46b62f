package quararix.util;

import java.nio.charset.StandardCharsets;

/** AES for the data-storage password in the config XML, as Base64 text. */
public class AESCryption {
	private static final byte[] AES_KEY = "Quararix-Storage".getBytes(StandardCharsets.UTF_8);

	public static String encrypt(String text) {
		return EncryptUtil.encrypt("AES", AES_KEY, text);
	}

	public static String decrypt(String text) {
		return EncryptUtil.decrypt("AES", AES_KEY, text);
	}
}
