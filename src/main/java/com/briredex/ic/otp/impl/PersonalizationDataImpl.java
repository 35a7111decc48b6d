package com.briredex.ic.otp.impl;

import com.briredex.ic.codec.Hex;
import com.briredex.ic.otp.PersonalizationData;

import java.security.GeneralSecurityException;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Personalization data whose master key is encrypted under a key derived from the user's PIN.
 * Byte values (the encrypted key, the salt and the iv) arrive as hex text.
 */
public class PersonalizationDataImpl implements PersonalizationData {

    // Master key, encrypted.
    private final byte[] encryptedKey;

    // Key derived from the PIN; the PIN itself is not kept.
    private final byte[] pinKey;

    // Cipher transformation, for example AES/CBC/PKCS5Padding.
    private final String cipherAlgorithm;

    private final byte[] iv;

    private int transactionCounter;

    /**
     * Derives the PIN key.
     *
     * @param encryptedKey       master key encrypted under the PIN key, hex.
     * @param pin                user's PIN.
     * @param transactionCounter transaction counter.
     * @param pbeParams          algorithm, salt (hex), iterationCount and keyLength (bits) of the PIN key.
     * @param cipherParams       algorithm (a Cipher transformation) and iv (hex) of the master key.
     * @throws GeneralSecurityException if failed to derive the PIN key.
     */
    public PersonalizationDataImpl(final String encryptedKey, final String pin, final int transactionCounter,
                                   final Map<String, String> pbeParams, final Map<String, String> cipherParams) throws GeneralSecurityException {
        final PBEKeySpec keySpec = new PBEKeySpec(pin.toCharArray(), Hex.decodeHex(pbeParams.get("salt")),
                Integer.parseInt(pbeParams.get("iterationCount")), Integer.parseInt(pbeParams.get("keyLength")));
        this.pinKey = SecretKeyFactory.getInstance(pbeParams.get("algorithm")).generateSecret(keySpec).getEncoded();
        this.encryptedKey = Hex.decodeHex(encryptedKey);
        this.cipherAlgorithm = cipherParams.get("algorithm");
        this.iv = Hex.decodeHex(cipherParams.get("iv"));
        this.transactionCounter = transactionCounter;
    }

    @Override
    public int getTransactionCounter() {
        return transactionCounter;
    }

    /**
     * Decrypts the master key into a new array on every call, as the caller clears it after use.
     */
    @Override
    public byte[] getMasterKey() throws GeneralSecurityException, CipherException {
        final Cipher cipher;
        try {
            cipher = Cipher.getInstance(cipherAlgorithm);
        } catch (final GeneralSecurityException e) {
            throw new CipherException("Failed to create cipher " + cipherAlgorithm, e);
        }
        // The key algorithm is the transformation's first part, for example AES.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(pinKey, cipherAlgorithm.split("/")[0]), new IvParameterSpec(iv));
        return cipher.doFinal(encryptedKey);
    }

    @Override
    public void setTransactionCounter(final int transactionCounter) {
        this.transactionCounter = transactionCounter;
    }
}
