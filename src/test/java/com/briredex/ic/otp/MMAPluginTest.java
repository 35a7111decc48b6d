/*
 * Drives MMAPlugin.execute with the arguments a page sends and reads each reply from the
 * CallbackContext stub. Each reply array holds the password first and the new counter second.
 * Challenge and dynamic-PIN tests first run sessionPassword on the shared plugin field. That call
 * sets up the state those later calls rely on, and clear removes it again. The last test skips the
 * plugin and checks DINGeneratorImpl's counter handling directly.
 */
package com.briredex.ic.otp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.briredex.ic.otp.impl.DINGeneratorImpl;
import com.briredex.ic.otp.impl.PersonalizationDataImpl;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * One test a job, each through MMAPlugin.execute with the args a page sends.
 */
@RunWith(RobolectricTestRunner.class)
public class MMAPluginTest {

    private final MMAPlugin plugin = new MMAPlugin();

    /**
     * Fails unless the action is handled and answered with success. It returns the reply array,
     * which is null when the plugin answered with success() and no array.
     */
    private JSONArray execute(final MMAPlugin plugin, final String action, final JSONArray args) throws Exception {
        final CallbackContext callbackContext = new CallbackContext();
        assertTrue(plugin.execute(action, args, callbackContext));
        assertTrue(callbackContext.succeeded);
        return callbackContext.message;
    }

    /**
     * The key is always encrypted under Issuer.PIN. A pin argument other than Issuer.PIN therefore
     * differs from the PIN that encrypted the key.
     */
    private JSONArray sessionPassword(final MMAPlugin plugin, final String pin, final int transactionCounter) throws Exception {
        final String encryptedKey = Issuer.encryptKey(Issuer.PIN, Issuer.MASTER_KEY);
        return execute(plugin, "generateSessionPassword", new JSONArray().put(pin).put(Issuer.sessionArgs(encryptedKey, transactionCounter)));
    }

    /**
     * Uses the plugin field, so it depends on an earlier sessionPassword call on that same
     * instance.
     */
    private JSONArray challengePassword(final String challenge, final int transactionCounter) throws Exception {
        return execute(plugin, "generateChallengePassword",
                new JSONArray().put(challenge).put(new JSONObject().put("transactionCounter", transactionCounter)));
    }

    @Test
    public void sessionPasswordIsSixDigitsAndRepeatsForTheSameInputs() throws Exception {
        final JSONArray reply = sessionPassword(plugin, Issuer.PIN, 41);
        assertTrue(reply.getString(0).matches("\\d{6}"));
        // Counter 41 goes in and 42 comes back, so the counter is incremented before the password
        // is made.
        assertEquals(42, reply.getInt(1));
        // A fresh plugin given the same PIN, key and counter yields the same password, so nothing
        // random or time-based enters it.
        assertEquals(reply.getString(0), sessionPassword(new MMAPlugin(), Issuer.PIN, 41).getString(0));

        assertTrue(sessionPassword(new MMAPlugin(), "1357", 41).getString(0).matches("\\d{6}"));

        // The text "-1-1" has an even length, but '-' is not a hex digit. Hex.decodeHex therefore
        // throws, and the exception escapes execute.
        final JSONArray notHex = new JSONArray().put(Issuer.PIN).put(Issuer.sessionArgs("-1-1", 41));
        assertThrows(IllegalArgumentException.class, () -> plugin.execute("generateSessionPassword", notHex, new CallbackContext()));
    }

    @Test
    public void challengePasswordDependsOnTheChallenge() throws Exception {
        sessionPassword(plugin, Issuer.PIN, 41);
        // The page passes the counter from the previous reply, 42, and gets back 43.
        final JSONArray reply = challengePassword("12345678", 42);
        assertTrue(reply.getString(0).matches("\\d{6}"));
        assertEquals(43, reply.getInt(1));
        assertEquals(reply.getString(0), challengePassword("12345678", 42).getString(0));
        // Changing only the challenge changes the password for these two values.
        assertNotEquals(reply.getString(0), challengePassword("87654321", 42).getString(0));
    }

    @Test
    public void dynamicPinIsSixDigits() throws Exception {
        sessionPassword(plugin, Issuer.PIN, 41);
        final JSONArray reply = execute(plugin, "generateDynamicPin", new JSONArray().put(new JSONObject().put("transactionCounter", 42)));
        assertTrue(reply.getString(0).matches("\\d{6}"));
        assertEquals(43, reply.getInt(1));
    }

    @Test
    public void clearForgetsThePersonalizationData() throws Exception {
        sessionPassword(plugin, Issuer.PIN, 41);
        // clear answers with success() and no array, so the message stays null.
        assertNull(execute(plugin, "clear", new JSONArray()));
        // Once the data is forgotten, a challenge password is expected to throw
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> challengePassword("12345678", 42));
    }

    @Test
    public void unknownActionIsNotHandled() throws Exception {
        // An unknown action returns false, as the CordovaPlugin base does.
        assertFalse(plugin.execute("generateSomething", new JSONArray(), new CallbackContext()));
    }

    @Test
    public void timeDINsAreSixAndEightDigits() throws Exception {
        final PersonalizationData data = new PersonalizationDataImpl(Issuer.encryptKey(Issuer.PIN, Issuer.MASTER_KEY), Issuer.PIN, 7,
                Issuer.PBE_PARAMS, Issuer.CIPHER_PARAMS);
        final DINGenerator generator = new DINGeneratorImpl(data);
        // The time DIN leaves the counter at 7, while the time-counter DIN raises it to 8.
        assertTrue(generator.generateTimeDIN().matches("\\d{6}"));
        assertEquals(7, data.getTransactionCounter());
        assertTrue(generator.generateTimeCounterDIN().matches("\\d{8}"));
        assertEquals(8, data.getTransactionCounter());
    }
}
