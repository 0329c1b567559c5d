/*
 * Checked exception with a message and, optionally, the underlying failure as its cause.
 */
package com.quavevia.module.exception;

/**
 * Failure of a crypto operation.
 */
public class CryptoException extends Exception {
    public CryptoException(String message) {
        super(message);
    }

    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
