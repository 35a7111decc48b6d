// Stand-in for Apache Cordova's Android CordovaPlugin, which no registry here serves: only the
// member that the plugin overrides. In an app, Cordova itself provides this class.
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONException;

public class CordovaPlugin {

    /**
     * Runs an action that a page asked for with cordova.exec; the base knows none.
     */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        return false;
    }
}
