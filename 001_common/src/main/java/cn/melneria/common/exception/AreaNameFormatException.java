/*
 * An unchecked IllegalArgumentException subtype for badly formatted area names; it needs no throws
 * clause, and IllegalArgumentException handlers also catch it.
 */
package cn.melneria.common.exception;

public class AreaNameFormatException extends IllegalArgumentException{
	
	private static final long serialVersionUID = 1L;

	public AreaNameFormatException() {
		super();
	}

	public AreaNameFormatException(String message, Throwable cause) {
		super(message, cause);
	}

	public AreaNameFormatException(String s) {
		super(s);
	}

	public AreaNameFormatException(Throwable cause) {
		super(cause);
	}
}
