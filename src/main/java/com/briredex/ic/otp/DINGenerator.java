package com.briredex.ic.otp;

/**
 * Generates dynamic PINs (DIN).
 */
public interface DINGenerator {

    /**
     * Generates a DIN for the current quarter-hour of the UTC day.
     *
     * @return six decimal digits.
     * @throws OTPGenerationException if failed to generate MAC.
     */
    String generateTimeDIN() throws OTPGenerationException;

    /**
     * Increments the transaction counter and generates a DIN for it.
     *
     * @return six decimal digits.
     * @throws OTPGenerationException if failed to generate MAC.
     */
    String generateCounterDIN() throws OTPGenerationException;

    /**
     * Increments the transaction counter and generates a DIN for it and the current quarter-hour.
     *
     * @return eight decimal digits.
     * @throws OTPGenerationException if failed to generate MAC.
     */
    String generateTimeCounterDIN() throws OTPGenerationException;
}
