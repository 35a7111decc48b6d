package com.briredex.ic.otp;

/**
 * Thrown when a one time password or DIN cannot be generated.
 */
public class OTPGenerationException extends Exception {

    public OTPGenerationException(final String message) {
        super(message);
    }

    public OTPGenerationException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
