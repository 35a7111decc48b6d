/*
 * Encrypts the master key under Issuer.PIN, then checks both sides. Data built with that PIN
 * decrypts it on repeated calls, and data built with another PIN fails.
 */
package com.briredex.ic.otp.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import com.briredex.ic.otp.Issuer;

import java.security.GeneralSecurityException;

import org.junit.Test;

public class PersonalizationDataImplTest {

    @Test
    public void onlyThePinThatEncryptedTheKeyDecryptsIt() throws Exception {
        final String encryptedKey = Issuer.encryptKey(Issuer.PIN, Issuer.MASTER_KEY);

        final PersonalizationDataImpl right = new PersonalizationDataImpl(encryptedKey, Issuer.PIN, 0, Issuer.PBE_PARAMS, Issuer.CIPHER_PARAMS);
        // createWK clears the array that it gets, so each call must give a new one.
        assertArrayEquals(Issuer.MASTER_KEY, right.getMasterKey());
        assertArrayEquals(Issuer.MASTER_KEY, right.getMasterKey());

        final PersonalizationDataImpl wrong = new PersonalizationDataImpl(encryptedKey, "1357", 0, Issuer.PBE_PARAMS, Issuer.CIPHER_PARAMS);
        // Another PIN derives a different AES key. Decrypting with it is expected to raise a
        // GeneralSecurityException here.
        assertThrows(GeneralSecurityException.class, wrong::getMasterKey);
    }
}
