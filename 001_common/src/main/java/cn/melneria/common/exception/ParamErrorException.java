/*
 * A checked exception for parameter errors that only forwards to the standard Exception
 * constructors and adds no fields of its own.
 */
package cn.melneria.common.exception;

public class ParamErrorException extends Exception {

	private static final long serialVersionUID = 4533632607942613065L;

	public ParamErrorException() {
	}

	/**
	 * Passing false for writableStackTrace skips capturing the stack, which makes creation cheaper
	 * but leaves the exception with an empty trace.
	 */
	public ParamErrorException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public ParamErrorException(String message, Throwable cause) {
		super(message, cause);
	}

	public ParamErrorException(String message) {
		super(message);
	}

	public ParamErrorException(Throwable cause) {
		super(cause);
	}
}
