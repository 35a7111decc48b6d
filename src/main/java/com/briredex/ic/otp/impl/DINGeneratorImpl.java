/*
 * Builds dynamic PINs from a 32-byte template. A date, a counter or both are packed into the
 * template and into an 8-byte salt, createWK turns the salt into a working key, and CipherUtils
 * MACs the template with that key. The first four MAC bytes reduced modulo 10000 give four digits,
 * followed by the counter's last two digits and/or the two-digit quarter-hour mark, and hideDigits
 * then remaps some digits. The counter variants advance the shared counter through
 * prepareTransactionCounter.
 */
package com.briredex.ic.otp.impl;

import com.briredex.ic.otp.DINGenerator;
import com.briredex.ic.otp.OTPGenerationException;
import com.briredex.ic.otp.PersonalizationData;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Implementation of DIN generator.
 */
public class DINGeneratorImpl extends GeneratorBase implements DINGenerator {

    /**
     * Byte offsets in the template: the three BCD date bytes start at DATE_POS and the two counter
     * bytes at ATC_POS.
     */
    private static final int DATE_POS = 14;
    private static final int UN_POS = 18;
    private static final int ATC_POS = 22;

    private static byte[] din_td = {0x42, 0x71, 0x6A, (byte) 0xB4,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0x03, (byte) 0xA4, 0x30, 0x06, (byte) 0x80, 0, 0, 0};

    public DINGeneratorImpl(final PersonalizationData data) {
        super(data);
    }

    /**
     * Packs digits left to right from src[spos], two per byte. A non-digit becomes nibble F, an
     * odd count gets a low F nibble, and unused bytes up to size become FF: "123456" into 3 bytes
     * gives 12 34 56, and "7" into one byte gives 7F.
     */
    private static void dec2bcd(String src, int spos, byte[] dst, int dpos, int size) {
        if (src != null) {
            int slen = src.length();
            int epos = dpos + size;
            boolean hi = true;
            for (int i = spos; i < slen && dpos < epos; i++) {
                char ch = src.charAt(i);
                int d = Character.isDigit(ch) ? Character.digit(ch, 10) : 15;
                if (hi = !hi) {
                    dst[dpos++] |= (byte) d;
                } else {
                    dst[dpos] = (byte) (d << 4);
                }
            }

            if (!hi) {
                dst[dpos++] |= 15;
            }

            for (; dpos < epos; dst[dpos++] = (byte) 0xFF) ;
        }
    }

    /**
     * Writes the UTC yyMMdd date as 3 BCD bytes at dbuf[dpos] and, when tpos isn't negative, the
     * mark as one BCD byte at tbuf[tpos]. It returns the mark as two digits, 00 to 95: 13:47 gives
     * 827 / 15 = 55 by integer division, and 00:10 gives "00".
     */
    protected String getTimeMark(byte[] dbuf, int dpos, byte[] tbuf, int tpos) {
        Date dt = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar calendar = sdf.getCalendar();
        calendar.setTime(dt);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int mins = calendar.get(Calendar.MINUTE);
        // number of the 15-minute interval of the day
        int mark = Math.round((hour * 60 + mins) / 15);
        dec2bcd(sdf.format(dt), 0, dbuf, dpos, 3);
        String tm = Integer.toString(mark);
        if (tm.length() < 2)
            tm = "0".concat(tm);
        if (tpos >= 0)
            dec2bcd(tm, 0, tbuf, tpos, 1);
        return tm;
    }

    @Override
    public String generateTimeDIN() throws OTPGenerationException {
        byte[] salt = new byte[8];
        byte[] td = new byte[din_td.length];
        System.arraycopy(din_td, 0, td, 0, din_td.length);
        String tp = getTimeMark(td, DATE_POS, salt, 0);
        // The salt is the mark byte followed by the three date bytes, with the last four left
        // zero; this variant never touches the counter.
        System.arraycopy(td, DATE_POS, salt, 1, 3);

        byte[] arqc;
        try {
            arqc = CipherUtils.generateANSI_X_9_19_MAC(td, createWK(salt));
        } catch (final Exception e) {
            throw new OTPGenerationException("Failed to generate MAC", e);
        }

        if (arqc.length < 4) {
            throw new OTPGenerationException("Invalid MAC length");
        }
        long idin = (((arqc[0] & 0xFF) << 23) | ((arqc[1] & 0xFF) << 16) | ((arqc[2] & 0xFF) << 8) | (arqc[3] & 0xFF)) % 10000L;
        String sdin = String.format("%04d%s", idin, tp);
        char[] cdin = sdin.toCharArray();
        hideDigits(cdin, 3, 4, 5);
        return new String(cdin);
    }

    @Override
    public String generateCounterDIN() throws OTPGenerationException {
        byte[] salt = new byte[8];
        byte[] td = new byte[din_td.length];
        System.arraycopy(din_td, 0, td, 0, din_td.length);

        int transactionCounter = prepareTransactionCounter();
        // The low 16 bits of the incremented counter, big-endian, go into salt[0..1], and the same
        // two bytes go into the template: counter 301 gives 01 2D.
        System.arraycopy(CipherUtils.int2bytes(transactionCounter), 2, salt, 0, 2);
        System.arraycopy(salt, 0, td, ATC_POS, 2);

        getTimeMark(td, DATE_POS, null, -1);
        byte[] arqc;
        try {
            arqc = CipherUtils.generateANSI_X_9_19_MAC(td, createWK(salt));
        } catch (final Exception e) {
            throw new OTPGenerationException("Failed to generate MAC", e);
        }

        if (arqc.length < 4) {
            throw new OTPGenerationException("Invalid MAC length");
        }
        long idin = (((arqc[0] & 0xFF) << 23) | ((arqc[1] & 0xFF) << 16) | ((arqc[2] & 0xFF) << 8) | (arqc[3] & 0xFF)) % 10000L;
        // Only the last two counter digits appear in the PIN: 301 gives "01".
        int tc = transactionCounter % 100;
        String sdin = String.format("%04d%02d", idin, tc);
        char[] cdin = sdin.toCharArray();
        hideDigits(cdin, 3, 4, 5);
        return new String(cdin);
    }

    @Override
    public String generateTimeCounterDIN() throws OTPGenerationException {
        byte[] salt = new byte[8];
        byte[] td = new byte[din_td.length];
        System.arraycopy(din_td, 0, td, 0, din_td.length);
        // Here the mark goes to salt[3], so after the counter bytes below the salt reads counter,
        // counter, zero, mark.
        String tp = getTimeMark(td, DATE_POS, salt, 3);

        int transactionCounter = prepareTransactionCounter();
        System.arraycopy(CipherUtils.int2bytes(transactionCounter), 2, salt, 0, 2);
        System.arraycopy(salt, 0, td, ATC_POS, 2);

        byte[] arqc;
        try {
            arqc = CipherUtils.generateANSI_X_9_19_MAC(td, createWK(salt));
        } catch (final Exception e) {
            throw new OTPGenerationException("Failed to generate MAC", e);
        }

        if (arqc.length < 4) {
            throw new OTPGenerationException("Invalid MAC length");
        }

        long idin = (((arqc[0] & 0xFF) << 23) | ((arqc[1] & 0xFF) << 16) | ((arqc[2] & 0xFF) << 8) | (arqc[3] & 0xFF)) % 10000L;
        int tc = transactionCounter % 100;
        String sdin = String.format("%04d%02d%s", idin, tc, tp);
        char[] cdin = sdin.toCharArray();
        hideDigits(cdin, 3, 4, 5);
        // The second pass remaps the two mark digits at positions 6 and 7 using digit 2, which the
        // first pass left unchanged.
        hideDigits(cdin, 2, 6, 7);
        return new String(cdin);
    }

    /**
     * Keeps pin[cd] and replaces pin[fd] and pin[sd] with sb[(pin[cd] + digit) mod 10]. For
     * "123456" with 3, 4, 5, digit 4 maps 5 to sb[9] = '8' and 6 to sb[0] = '7', giving "123487".
     */
    private static void hideDigits(char[] pin, int cd, int fd, int sd) {
        char[] sb = {'7', '5', '3', '9', '2', '6', '0', '4', '1', '8'};
        int sh = pin[cd] - '0';
        int pd = sh + (pin[fd] - '0');
        pin[fd] = pd < 10 ? sb[pd] : sb[pd - 10];
        pd = sh + (pin[sd] - '0');
        pin[sd] = pd < 10 ? sb[pd] : sb[pd - 10];
    }

}
