/*
 * Error codes whose toString is the text under the constant's name in the
 * quararix.util.CommonErrorCode bundle.
 */
package quararix.util;

public enum CommonErrorCode {
	UNKOWN_ERROR;

	private static final MessageHelper helper = MessageHelper.getInstance(CommonErrorCode.class);

	@Override
	public String toString() {
		return helper.getMessage(name());
	}
}
