package com.briredex.ic.otp.impl;

/**
 * Thrown when a cipher or key cannot be created.
 */
public class CipherException extends Exception {

    public CipherException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
