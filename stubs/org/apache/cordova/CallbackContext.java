// Stand-in for Apache Cordova's Android CallbackContext, which no registry here serves: only the
// members that the plugin calls. It keeps the reply so that the caller can read it, where Cordova
// would hand it to the page's success callback.
package org.apache.cordova;

import org.json.JSONArray;

public class CallbackContext {

    /** True once the plugin has answered with success. */
    public boolean succeeded;

    /** The array given to success(JSONArray); null after success(). */
    public JSONArray message;

    public void success() {
        succeeded = true;
    }

    public void success(JSONArray message) {
        succeeded = true;
        this.message = message;
    }
}
