/*
 * Low-level helpers for the generators: big-endian int bytes, right-aligned packed decimal, and a
 * two-key DES MAC. The MAC runs a single-DES chain over the input with the left 8 key bytes. It
 * then decrypts the final block with the right 8 bytes and encrypts it again with the left ones.
 */
package com.briredex.ic.otp.impl;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

class CipherUtils {

    /**
     * The bytes are big-endian: 258 becomes 00 00 01 02, and callers take bytes 2 and 3 for the
     * low 16 bits.
     */
    public static byte[] int2bytes(int i) {
        return ByteBuffer.allocate(4).putInt(i).array();
    }

    /**
     * Right-aligns the digits into len bytes, two per byte, zero-padding on the left and dropping
     * leftmost digits that don't fit: ("123", 2) gives 01 23 and ("12345", 2) gives 23 45. A null
     * value yields all zeros.
     */
    public static byte[] dec2bcd(String value, int len) {
        byte[] ret = new byte[len];
        if (value != null) {
            int dp = value.length();
            int bnum = len * 2;
            int head = bnum - dp;
            if (head < 0) {
                value = value.substring(-head);
                head = 0;
            }

            int d = 0;
            for (int i = 0, j = 0, k = 0, hi = 0; i < bnum; ++i) {
                if (head == 0) {
                    d = Character.digit(value.charAt(k++), 10);
                } else {
                    head--;
                }
                if ((hi = 1 - hi) > 0) {
                    ret[j] = (byte) (d << 4);
                } else {
                    ret[j++] |= (byte) d;
                }
            }
        }

        return ret;
    }

    public static byte[] generateANSI_X_9_19_MAC(final byte[] actionArqc, final byte[] applicationKey) throws GeneralSecurityException {
        // SK1 = Leftmost 64 bits of ICC Session Key
        // SK2 = Rightmost 64 bits of ICC Session Key
        final DESKeySpec keySpec1 = new DESKeySpec(Arrays.copyOfRange(applicationKey, 0, 8));
        final DESKeySpec keySpec2 = new DESKeySpec(Arrays.copyOfRange(applicationKey, 8, 16));

        final SecretKey secretKey1 = SecretKeyFactory.getInstance("DES").generateSecret(keySpec1);
        final SecretKey secretKey2 = SecretKeyFactory.getInstance("DES").generateSecret(keySpec2);

        final Cipher cipher1 = Cipher.getInstance("DES/ECB/NoPadding");
        cipher1.init(Cipher.ENCRYPT_MODE, secretKey1);
        final Cipher cipher2 = Cipher.getInstance("DES/ECB/NoPadding");
        cipher2.init(Cipher.DECRYPT_MODE, secretKey2);


        final byte[] result1 = processMAC(actionArqc, cipher1);
        final byte[] result2 = cipher2.doFinal(result1);
        return cipher1.doFinal(result2);
    }

    /**
     * Each block of up to 8 bytes is XORed into the running 8-byte value, which is then encrypted.
     * A short final block only touches its leading bytes, which acts as zero padding, and empty
     * input returns eight zero bytes without any encryption.
     */
    private static byte[] processMAC(final byte[] inBuf, final Cipher cipher) throws GeneralSecurityException {
        byte[] result = new byte[8];

        int inOff = 0;
        int blockLen;
        for (int i = inBuf.length; i > 0; i -= blockLen) {
            blockLen = Math.min(8, i);

            for (int j = 0; j < blockLen; ++j) {
                result[j] ^= inBuf[inOff++];
            }

            result = cipher.doFinal(result);
        }

        return result;
    }
}
