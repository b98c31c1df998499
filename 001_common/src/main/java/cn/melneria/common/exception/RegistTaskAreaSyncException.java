/*
 * An unchecked RuntimeException subtype for registration task area sync failures, so methods can
 * throw it without declaring it.
 */
package cn.melneria.common.exception;

public class RegistTaskAreaSyncException extends RuntimeException{

	private static final long serialVersionUID = 91225263066567838L;

	public RegistTaskAreaSyncException() {
		super();
	}

	/**
	 * This constructor exposes the Exception flags that turn off suppressed-exception recording
	 * and stack trace capture.
	 */
	public RegistTaskAreaSyncException(String message, Throwable cause,
			boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public RegistTaskAreaSyncException(String message, Throwable cause) {
		super(message, cause);
	}

	public RegistTaskAreaSyncException(String message) {
		super(message);
	}

	public RegistTaskAreaSyncException(Throwable cause) {
		super(cause);
	}
	
}
