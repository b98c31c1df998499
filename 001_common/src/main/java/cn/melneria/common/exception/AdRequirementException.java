/*
 * A checked exception for ad requirement errors whose varargs constructor formats its message with
 * String.format before passing it on.
 */
package cn.melneria.common.exception;

/**
 * 广告需求异常
 */
public class AdRequirementException extends Exception {

	private static final long serialVersionUID = 1L;

    public AdRequirementException() {
    }

    public AdRequirementException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    public AdRequirementException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * A call like ("id %s", 7) yields "id 7"; a Throwable second argument selects the (String,
     * Throwable) constructor instead.
     */
    public AdRequirementException(String message, Object... args) {
        this(String.format(message, args));
    }

    public AdRequirementException(String message) {
        super(message);
    }

    public AdRequirementException(Throwable cause) {
        super(cause);
    }
}
