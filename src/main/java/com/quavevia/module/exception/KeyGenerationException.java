package com.quavevia.module.exception;

/**
 * Failure to derive or create a key.
 */
public class KeyGenerationException extends CryptoException {
    public KeyGenerationException(String message) {
        super(message);
    }
}
