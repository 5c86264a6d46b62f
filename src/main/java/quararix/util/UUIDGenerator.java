/*
 * Returns a new random UUID in its standard text form on each call.
 */
package quararix.util;

import java.util.UUID;

public class UUIDGenerator {
	public static String generate() {
		return UUID.randomUUID().toString();
	}
}
