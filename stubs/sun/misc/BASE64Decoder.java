package sun.misc;

import java.io.IOException;

/**
 * Stand-in for the JDK 8 internal class, gone since Java 9: hands on to java.util.Base64's MIME
 * decoder.
 */
public class BASE64Decoder {
	public byte[] decodeBuffer(String text) throws IOException {
		return java.util.Base64.getMimeDecoder().decode(text);
	}
}
