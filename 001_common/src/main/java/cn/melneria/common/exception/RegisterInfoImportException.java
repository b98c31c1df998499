/*
 * A checked exception that is the parent of RegisterInfoImportRepeatException and
 * RegisterInfoImportValidateException, so a single catch of this type handles both kinds of import
 * failure.
 */
package cn.melneria.common.exception;

public class RegisterInfoImportException extends Exception {

	private static final long serialVersionUID = 1L;

	public RegisterInfoImportException() {
	}

	/**
	 * The two boolean flags are forwarded unchanged and decide suppression and stack trace
	 * capture.
	 */
	public RegisterInfoImportException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public RegisterInfoImportException(String message, Throwable cause) {
		super(message, cause);
	}

	public RegisterInfoImportException(String message) {
		super(message);
	}

	public RegisterInfoImportException(Throwable cause) {
		super(cause);
	}

	
}
