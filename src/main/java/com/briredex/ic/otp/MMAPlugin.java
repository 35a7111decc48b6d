/*
 * Exposes one-time-password and dynamic-PIN generation to a Cordova web layer: execute maps each
 * action name to a generator method and returns the code and the transaction counter as a
 * two-element JSON array. The session password action must run first, because it builds the
 * personalization data from the PIN, the encrypted key and the encryption parameters, and stores
 * it in a field. The challenge and dynamic PIN actions reuse that stored data and only overwrite
 * its counter. Clear drops the data, so those two actions fail until a new session call.
 */
package com.briredex.ic.otp;

import android.util.Log;
import android.util.Pair;

import com.briredex.ic.otp.impl.DINGeneratorImpl;
import com.briredex.ic.otp.impl.OTPGeneratorImpl;
import com.briredex.ic.otp.impl.PersonalizationDataImpl;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provide functions for generate one time passwords and DIN.
 */

public class MMAPlugin extends CordovaPlugin {

    /**
     * Tag for practical testing and debugging of the application.
     */
    public static final String LOG_TAG = "MWB";

    /**
     * RN generator
     */
    private static final SecureRandom sr = new SecureRandom();

    /**
     * State shared between execute calls. It is null until a session password succeeds, and it is
     * reset by clear and at the start of every session call.
     */
    private PersonalizationData personalizationData;

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        boolean result = false;

        // Expects args[0] to be the PIN and args[1] to be an object holding encryptionParams,
        // encryptedKey and transactionCounter.
        if (action.equals("generateSessionPassword")) {

            final String pin = args.getString(0);
            if (pin == null) {
                throw new IllegalArgumentException("PIN argument required");
            }

            final JSONObject encryptionParams = args.getJSONObject(1).getJSONObject("encryptionParams");
            if (encryptionParams == null) {
                throw new IllegalArgumentException("encryptionParams not found in JSON arg");
            }

            final String encryptedKey = args.getJSONObject(1).getString("encryptedKey");
            if (encryptedKey == null) {
                throw new IllegalArgumentException("encryptedKey not found in JSON arg");
            }

            final int transactionCounter = args.getJSONObject(1).getInt("transactionCounter");

            final Pair<String, Integer> codeAndCounter = generatePassword(pin, encryptedKey, transactionCounter, encryptionParams);

            callbackContext.success(new JSONArray(Arrays.asList(codeAndCounter.first, codeAndCounter.second)));

            result = true;
        } else if (action.equals("generateChallengePassword")) {
            // The challenge arrives as a decimal string, so a non-numeric value throws
            // NumberFormatException out of execute.
            final int challenge = Integer.valueOf(args.getString(0));

            final int transactionCounter = args.getJSONObject(1).getInt("transactionCounter");

            final Pair<String, Integer> codeAndCounter = generatePassword(challenge, transactionCounter);
            callbackContext.success(new JSONArray(Arrays.asList(codeAndCounter.first, codeAndCounter.second)));

            result = true;
        } else if (action.equals("generateDynamicPin")) {
            final int transactionCounter = args.getJSONObject(0).getInt("transactionCounter");
            Pair<String, Integer> codeAndCounter = generateDIN(transactionCounter);
            callbackContext.success(new JSONArray(Arrays.asList(codeAndCounter.first, codeAndCounter.second)));

            result = true;
        } else if (action.equals("clear")) {
            personalizationData = null;
            callbackContext.success();
            result = true;
        } else {
            // Unknown actions only log and leave result false, so no callback is sent from this
            // branch.
            Log.e(LOG_TAG, String.format("Action %s not supported", action));
        }

        return result;
    }


    public Pair<String, Integer> generatePassword(String pin, final String encryptedKey, final int transactionCounter, final JSONObject encryptionParams) throws JSONException {
        // The old data is dropped before parsing, so a JSONException or a failed construction
        // leaves nothing stale behind; the later actions then throw IllegalStateException instead
        // of using the previous key.
        personalizationData = null;
        final JSONObject pbeParams = encryptionParams.getJSONObject("pbeParams");
        // Only these four keys are copied, and a missing one throws JSONException before any key
        // material is built.
        final Map<String, String> pbeParamsMap = jsonObject2Map(pbeParams, //
                "algorithm", //
                "salt", //
                "iterationCount", //
                "keyLength" //
        );
        final JSONObject cipherParams = encryptionParams.getJSONObject("cipherParams");
        final Map<String, String> cipherParamsMap = jsonObject2Map(cipherParams, //
                "algorithm", //
                "iv" //
        );

        try {
            personalizationData = new PersonalizationDataImpl(encryptedKey, pin, transactionCounter, pbeParamsMap, cipherParamsMap);
        } catch (final Exception e) {
            throw new IllegalArgumentException("Failed to create personalization data", e);
        }

        // The session password is the OTP for challenge 0 under the freshly built data.
        return _generateOneTimePassword(0);
    }

    public Pair<String, Integer> generatePassword(int challenge, int transactionCounter) {
        // The counter from the caller replaces the stored value on each call before generation
        // starts.
        preparePersonalizationData(transactionCounter);
        return _generateOneTimePassword(challenge);
    }

    public Pair<String, Integer> generateDIN(int transactionCounter) {
        preparePersonalizationData(transactionCounter);
        try {
            DINGenerator dinGenerator = new DINGeneratorImpl(personalizationData);
            final String din = dinGenerator.generateCounterDIN();
            // The counter is read after generation, so it is the value that generateCounterDIN
            // incremented and stored: a caller passing 41 gets 42 back in the pair.
            return Pair.create(din, personalizationData.getTransactionCounter());
        } catch (final Exception e) {
            // On any generation failure this returns 8 random digits in place of an error, with the
            // counter unchanged by this branch.
            return Pair.create(generateRp(8), personalizationData.getTransactionCounter());
        }
    }

    private void preparePersonalizationData(int transactionCounter) {
        // Any call made before a successful session password, or after clear, ends here.
        if (personalizationData == null) {
            throw new IllegalStateException("Personalization data should not be null");
        }

        personalizationData.setTransactionCounter(transactionCounter);
    }

    private Pair<String, Integer> _generateOneTimePassword(int challenge) {
        try {
            final OTPGenerator otpGenerator = new OTPGeneratorImpl(personalizationData);

            final String otp = otpGenerator.generateOTP(challenge);
            return Pair.create(otp, personalizationData.getTransactionCounter());
        } catch (final Exception e) {
            // do nothing
        }

        // Any exception from building or running the generator is swallowed, and the caller gets
        // six SecureRandom digits with the current counter instead of an error.
        return Pair.create(generateRp(6), personalizationData.getTransactionCounter());
    }

    /**
     * Each position is an independent SecureRandom digit from 0 to 9, so leading zeros can occur,
     * and length 0 gives an empty string.
     */
    private static String generateRp(final int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; ++i) {
            sb.append(sr.nextInt(10));
        }
        return sb.toString();
    }

    /**
     * Builds a string map of exactly the given keys; getString throws JSONException for any
     * missing key, so the map is never partial.
     */
    private static Map<String, String> jsonObject2Map(final JSONObject jsonObject, final String... keys) throws JSONException {
        final Map<String, String> map = new HashMap<String, String>();

        for (final String key : keys) {
            final String value = jsonObject.getString(key);
            map.put(key, value);
        }

        return map;
    }
}
