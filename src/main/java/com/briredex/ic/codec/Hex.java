package com.briredex.ic.codec;

/**
 * Hex text for byte values: two lower-case digits a byte, for example 01 2C becomes "012c".
 */
public final class Hex {

    private Hex() {
    }

    /**
     * Encodes bytes as hex text.
     *
     * @param bytes bytes to encode.
     * @return two hex digits a byte.
     */
    public static String encodeHexString(final byte[] bytes) {
        final StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (final byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    /**
     * Decodes hex text, upper or lower case.
     *
     * @param hex hex text, two digits a byte.
     * @return the bytes.
     * @throws IllegalArgumentException if the length is odd or a character is not a hex digit.
     */
    public static byte[] decodeHex(final String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd number of hex digits: " + hex.length());
        }
        final byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; ++i) {
            final int high = Character.digit(hex.charAt(2 * i), 16);
            final int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Not a hex digit pair at " + 2 * i + ": " + hex.substring(2 * i, 2 * i + 2));
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }
}
