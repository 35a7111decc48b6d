package com.briredex.ic.otp.impl;

import com.briredex.ic.otp.OTPGenerationException;
import com.briredex.ic.otp.OTPGenerator;
import com.briredex.ic.otp.PersonalizationData;

import java.nio.ByteBuffer;

/**
 * Implementation of one time password generator.
 */
public class OTPGeneratorImpl extends GeneratorBase implements OTPGenerator {

    public OTPGeneratorImpl(final PersonalizationData data) {
        super(data);
    }

    @Override
    public String generateOTP(final int challenge) throws OTPGenerationException {
        // The counter is incremented and stored before use. Its low two bytes go big-endian into
        // salt[0..1], and the rest of the salt stays zero.
        byte[] salt = new byte[8];
        int transactionCounter = prepareTransactionCounter();
        System.arraycopy(CipherUtils.int2bytes(transactionCounter), 2, salt, 0, 2);

        // The data is the challenge as eight BCD digits, then the two counter bytes, then two zero
        // bytes.
        byte[] td = new byte[8];
        System.arraycopy(CipherUtils.dec2bcd(Integer.toString(challenge), 4), 0, td, 0, 4);
        System.arraycopy(salt, 0, td, 4, 2);

        byte[] arqc;
        try {
            arqc = CipherUtils.generateANSI_X_9_19_MAC(td, createWK(salt));
        } catch (final Exception e) {
            throw new OTPGenerationException("Failed to generate MAC", e);
        }

        // The first four MAC bytes as an unsigned number, reduced to six digits with leading zeros.
        long iotp = (ByteBuffer.wrap(arqc).getInt() & 0xFFFFFFFFL) % 1000000L;
        return String.format("%06d", iotp);
    }
}
