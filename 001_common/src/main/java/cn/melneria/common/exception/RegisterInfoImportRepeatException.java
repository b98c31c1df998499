/*
 * A RegisterInfoImportException subtype whose name marks an import as repeated; handlers can catch
 * it on its own before falling back to the parent type.
 */
package cn.melneria.common.exception;

public class RegisterInfoImportRepeatException extends RegisterInfoImportException {

	/**
	 * Each serializable class keeps its own serialVersionUID, so this value is independent of the
	 * parent's.
	 */
	private static final long serialVersionUID = 1L;

	public RegisterInfoImportRepeatException() {
	}

	public RegisterInfoImportRepeatException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public RegisterInfoImportRepeatException(String message, Throwable cause) {
		super(message, cause);
	}

	public RegisterInfoImportRepeatException(String message) {
		super(message);
	}

	public RegisterInfoImportRepeatException(Throwable cause) {
		super(cause);
	}

}
