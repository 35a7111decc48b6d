package com.briredex.ic.otp;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the host's part, as a Cordova app would, under Robolectric: the issuer encrypts a master key
 * under the user's PIN, then a page calls each action with the counter that the previous reply gave.
 * Run it with: mvn -q test -Dtest=MMAPluginExample
 */
@RunWith(RobolectricTestRunner.class)
public class MMAPluginExample {

    private final MMAPlugin plugin = new MMAPlugin();

    private JSONArray call(final String action, final JSONArray args) throws Exception {
        final CallbackContext callbackContext = new CallbackContext();
        plugin.execute(action, args, callbackContext);
        System.out.println(action + " " + args + " -> " + callbackContext.message);
        return callbackContext.message;
    }

    @Test
    public void run() throws Exception {
        final String encryptedKey = Issuer.encryptKey(Issuer.PIN, Issuer.MASTER_KEY);

        JSONArray reply = call("generateSessionPassword", new JSONArray().put(Issuer.PIN).put(Issuer.sessionArgs(encryptedKey, 0)));
        reply = call("generateChallengePassword", new JSONArray().put("20261217").put(new JSONObject().put("transactionCounter", reply.getInt(1))));
        call("generateDynamicPin", new JSONArray().put(new JSONObject().put("transactionCounter", reply.getInt(1))));
        call("clear", new JSONArray());
    }
}
