/*
 * A checked exception whose name ties it to a full posting queue; it only forwards to the standard
 * Exception constructors.
 */
package cn.melneria.common.exception;

public class PostQueueFullException extends Exception {

	private static final long serialVersionUID = 1L;

	public PostQueueFullException() {
	}

	/**
	 * With enableSuppression false, any exceptions later added with addSuppressed are dropped
	 * rather than recorded.
	 */
	public PostQueueFullException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public PostQueueFullException(String message, Throwable cause) {
		super(message, cause);
	}

	public PostQueueFullException(String message) {
		super(message);
	}

	public PostQueueFullException(Throwable cause) {
		super(cause);
	}
	
	

}
