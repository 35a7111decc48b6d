package com.briredex.ic.otp;

/**
 * Generates one time passwords.
 */
public interface OTPGenerator {

    /**
     * Increments the transaction counter and generates a one time password for it.
     *
     * @param challenge challenge, 0 for a session password.
     * @return six decimal digits.
     * @throws OTPGenerationException if failed to generate MAC.
     */
    String generateOTP(int challenge) throws OTPGenerationException;
}
