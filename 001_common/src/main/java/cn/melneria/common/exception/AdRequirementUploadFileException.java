/*
 * A subtype of AdRequirementException for failures when uploading ad requirement files, so a catch
 * of the parent also catches it.
 */
package cn.melneria.common.exception;

/**
 * 广告需求上传文件异常
 */
public class AdRequirementUploadFileException extends AdRequirementException {

	private static final long serialVersionUID = 1L;

    public AdRequirementUploadFileException() {
    }

    public AdRequirementUploadFileException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    public AdRequirementUploadFileException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructors are not inherited and no format-argument constructor is declared here, so the
     * message must be fully built before the call.
     */
    public AdRequirementUploadFileException(String message) {
        super(message);
    }

    public AdRequirementUploadFileException(Throwable cause) {
        super(cause);
    }
}
