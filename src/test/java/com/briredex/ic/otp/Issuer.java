/*
 * Plays the card issuer with a fixed PIN, master key and parameter maps. encryptKey derives a
 * PBKDF2 key from a PIN and encrypts the master key with AES in CBC mode, returning hex text.
 * sessionArgs wraps that hex and a counter, together with the same parameter maps, into the JSON
 * object a page passes. Tests feed the output of encryptKey either to sessionArgs or straight to
 * PersonalizationDataImpl.
 */
package com.briredex.ic.otp;

import com.briredex.ic.codec.Hex;

import java.security.GeneralSecurityException;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays the card issuer for the example and the tests: encrypts a master key under a PIN's key.
 */
public final class Issuer {

    public static final String PIN = "2468";

    public static final byte[] MASTER_KEY = Hex.decodeHex("0123456789abcdeffedcba987654321089abcdef01234567");

    /**
     * A keyLength of 128 bits gives a 16-byte PIN key, which the cipher below then uses as an
     * AES-128 key.
     */
    public static final Map<String, String> PBE_PARAMS = Map.of("algorithm", "PBKDF2WithHmacSHA1",
            "salt", "a1b2c3d4e5f60718", "iterationCount", "1000", "keyLength", "128");

    public static final Map<String, String> CIPHER_PARAMS = Map.of("algorithm", "AES/CBC/PKCS5Padding",
            "iv", "000102030405060708090a0b0c0d0e0f");

    /**
     * The master key encrypted under the key derived from pin, hex.
     */
    public static String encryptKey(final String pin, final byte[] masterKey) throws GeneralSecurityException {
        // This builds the same PBEKeySpec as the PersonalizationDataImpl constructor, so the same
        // PIN and maps give the same key on both sides.
        final PBEKeySpec keySpec = new PBEKeySpec(pin.toCharArray(), Hex.decodeHex(PBE_PARAMS.get("salt")),
                Integer.parseInt(PBE_PARAMS.get("iterationCount")), Integer.parseInt(PBE_PARAMS.get("keyLength")));
        final byte[] pinKey = SecretKeyFactory.getInstance(PBE_PARAMS.get("algorithm")).generateSecret(keySpec).getEncoded();
        final Cipher cipher = Cipher.getInstance(CIPHER_PARAMS.get("algorithm"));
        // The key algorithm is fixed to AES here, while PersonalizationDataImpl takes it from the
        // first part of the transformation. The two agree only while CIPHER_PARAMS names an AES
        // transformation.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(pinKey, "AES"), new IvParameterSpec(Hex.decodeHex(CIPHER_PARAMS.get("iv"))));
        return Hex.encodeHexString(cipher.doFinal(masterKey));
    }

    /**
     * generateSessionPassword's second argument, as a page passes it.
     */
    public static JSONObject sessionArgs(final String encryptedKey, final int transactionCounter) throws JSONException {
        // Both parameter maps go under encryptionParams, so the encrypted key travels with the
        // parameters that derived its PIN key.
        return new JSONObject()
                .put("encryptedKey", encryptedKey)
                .put("transactionCounter", transactionCounter)
                .put("encryptionParams", new JSONObject()
                        .put("pbeParams", new JSONObject(PBE_PARAMS))
                        .put("cipherParams", new JSONObject(CIPHER_PARAMS)));
    }
}
