package com.briredex.ic.otp;

import com.briredex.ic.otp.impl.CipherException;

import java.security.GeneralSecurityException;

/**
 * Provides access to Personalization Data.
 */
public interface PersonalizationData {

    /**
     * Returns transaction counter.
     *
     * @return transaction counter.
     */
    int getTransactionCounter();

    /**
     * Returns master key.
     *
     * @return master key.
     * @throws GeneralSecurityException if failed to decrypt key.
     * @throws CipherException          if failed to create cipher.
     */
    byte[] getMasterKey() throws GeneralSecurityException, CipherException;

    /**
     * Sets transaction counter.
     *
     * @param transactionCounter transaction counter to set.
     */
    void setTransactionCounter(int transactionCounter);
}
