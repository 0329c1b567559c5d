package com.quavevia.module.exception;

/**
 * Error of an SDK call, with the error code of {@link com.quavevia.module.common.ErrorDetails}.
 */
public class QuaveviaException extends Exception {
    private final int errorCode;

    public QuaveviaException(String message) {
        this(0, message);
    }

    public QuaveviaException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public QuaveviaException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
