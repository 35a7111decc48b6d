package com.briredex.ic.otp.impl;

import com.briredex.ic.codec.Hex;
import com.briredex.ic.otp.PersonalizationData;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Basic one time password generator.
 */
public abstract class GeneratorBase {

    // logger
    private final Logger logger = LoggerFactory.getLogger(GeneratorBase.class);

    // Personalization data.
    private final PersonalizationData personalizationData;

    /**
     * Creates generator.
     *
     * @param personalizationData Personalization data to use.
     */
    protected GeneratorBase(final PersonalizationData personalizationData) {
        this.personalizationData = personalizationData;
    }

    /**
     * Increments transaction counter.
     */
    protected final int prepareTransactionCounter() {
        int transactionCounter = personalizationData.getTransactionCounter();
        if (++transactionCounter > 0xFFFF) {
            throw new IllegalStateException("Expired Application Transaction Counter");
        }

        personalizationData.setTransactionCounter(transactionCounter);

        return transactionCounter;
    }

    protected final int getTransactionCounter() {
        return personalizationData.getTransactionCounter();
    }

    /**
     * Creates Session Key (SK) using Master Key (MK).
     *
     * @param randomData Random Data (RD).
     * @return Session Key (SK) created using provided Random Data (RD) and MK.
     * @throws CipherException if failed to create Session Key (SK).
     */
    protected final byte[] createWK(final byte[] randomData) throws CipherException {

        // Exactly 8 bytes are needed, because they are copied twice into the 16-byte block below.
        if (randomData.length != 8) {
            throw new IllegalArgumentException("Unsupported Random Data length: expected 8, actual '" + randomData.length + "'");
        }

        // Create Cipher from Master Key (MK)
        final Cipher mk;
        try {
            final byte[] masterKey = personalizationData.getMasterKey();
            if (masterKey == null) {
                throw new IllegalStateException("Master Key is null");
            }
            // DESedeKeySpec needs at least 24 bytes, otherwise InvalidKeyException, which is
            // reported as CipherException.
            final DESedeKeySpec keySpec = new DESedeKeySpec(masterKey);
            final SecretKey secretKey = SecretKeyFactory.getInstance("DESede").generateSecret(keySpec);
            mk = Cipher.getInstance("DESede/ECB/NoPadding");
            mk.init(Cipher.ENCRYPT_MODE, secretKey);

            // Clear Master Key.
            Arrays.fill(masterKey, (byte) 0);
        } catch (final GeneralSecurityException e) {
            throw new CipherException("Failed to create master key cipher", e);
        }

        // The 16-byte block is RD with byte 2 XOR F0, then RD with byte 2 XOR 0F. For example, an
        // all-zero RD gives byte 2 = F0 and byte 10 = 0F. Encrypting it in ECB gives a 16-byte
        // key, which the MAC splits into two DES halves.
        final byte[] sk = new byte[16];
        System.arraycopy(randomData, 0, sk, 0, 8);
        sk[2] ^= (byte) 0xF0;
        System.arraycopy(randomData, 0, sk, 8, 8);
        sk[10] ^= (byte) 0x0F;

        logger.debug("DAT: {}", Hex.encodeHexString(sk));
        byte[] dtk;
        try {
            dtk = mk.doFinal(sk);
        } catch (final GeneralSecurityException e) {
            throw new CipherException("Failed to create DTK from DAT [" + Hex.encodeHexString(sk) + "]", e);
        } finally {
            // The block is cleared on success and on failure.
            Arrays.fill(sk, (byte) 0);
        }
        return dtk;
    }
}
