/*
 * Builds a fresh generator from the Issuer fixtures for each call and asks for a session password
 * with challenge 0.
 */
package com.briredex.ic.otp.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import com.briredex.ic.otp.Issuer;

import org.junit.Test;

public class OTPGeneratorImplTest {

    private static String otp(final int transactionCounter) throws Exception {
        return new OTPGeneratorImpl(new PersonalizationDataImpl(Issuer.encryptKey(Issuer.PIN, Issuer.MASTER_KEY), Issuer.PIN,
                transactionCounter, Issuer.PBE_PARAMS, Issuer.CIPHER_PARAMS)).generateOTP(0);
    }

    @Test
    public void otpDependsOnTheCounterUntilItExpires() throws Exception {
        assertEquals(otp(41), otp(41));
        assertNotEquals(otp(41), otp(42));
        // A starting counter of 0xFFFF is expected to throw IllegalStateException rather than give
        // a password.
        assertThrows(IllegalStateException.class, () -> otp(0xFFFF));
    }
}
