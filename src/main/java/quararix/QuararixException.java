package quararix;

/**
 * An error of the server: its message is the error code's text, then ": detail" when a detail is set.
 */
public class QuararixException extends RuntimeException {
	private static final long serialVersionUID = 3524177427934871337L;

	private Enum<?> errorCode;

	private String detail;

	public QuararixException(Enum<?> errorCode) {
		this.errorCode = errorCode;
	}

	public QuararixException(Enum<?> errorCode, Throwable cause) {
		super(cause);
		this.errorCode = errorCode;
	}

	public void setErrorCode(Enum<?> errorCode) {
		this.errorCode = errorCode;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	@Override
	public String getMessage() {
		return detail == null ? String.valueOf(errorCode) : errorCode + ": " + detail;
	}
}
