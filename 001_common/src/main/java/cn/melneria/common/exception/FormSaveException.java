/*
 * An unchecked IllegalArgumentException subtype for form saving failures; it needs no throws
 * clause, and IllegalArgumentException handlers also catch it.
 */
package cn.melneria.common.exception;

public class FormSaveException extends IllegalArgumentException{
	
	private static final long serialVersionUID = 1L;

	public FormSaveException() {
		super();
	}

	public FormSaveException(String message, Throwable cause) {
		super(message, cause);
	}

	public FormSaveException(String s) {
		super(s);
	}

	public FormSaveException(Throwable cause) {
		super(cause);
	}
}
