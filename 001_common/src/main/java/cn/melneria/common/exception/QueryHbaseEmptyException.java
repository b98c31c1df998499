/*
 * A checked exception whose name ties it to an empty HBase query result; it adds no fields and
 * only forwards to the Exception constructors.
 */
package cn.melneria.common.exception;

public class QueryHbaseEmptyException extends Exception {

	private static final long serialVersionUID = 1L;

	public QueryHbaseEmptyException() {
	}

	/**
	 * Both flags are passed straight through to Exception, which then controls suppression and
	 * stack trace capture.
	 */
	public QueryHbaseEmptyException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public QueryHbaseEmptyException(String message, Throwable cause) {
		super(message, cause);
	}

	public QueryHbaseEmptyException(String message) {
		super(message);
	}

	public QueryHbaseEmptyException(Throwable cause) {
		super(cause);
	}
	
	

}
