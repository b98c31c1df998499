/*
 * A RegisterInfoImportException subtype whose name marks failed validation during an import; its
 * constructors only forward to the parent.
 */
package cn.melneria.common.exception;

public class RegisterInfoImportValidateException extends RegisterInfoImportException {

	private static final long serialVersionUID = 1L;

	public RegisterInfoImportValidateException() {
    }

    /**
     * The parent's constructors are not inherited, so each one has to be redeclared here to stay
     * available on this type.
     */
    public RegisterInfoImportValidateException(String message, Throwable cause, boolean enableSuppression,
            boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    public RegisterInfoImportValidateException(String message, Throwable cause) {
        super(message, cause);
    }

    public RegisterInfoImportValidateException(String message) {
        super(message);
    }

    public RegisterInfoImportValidateException(Throwable cause) {
        super(cause);
    }

}
