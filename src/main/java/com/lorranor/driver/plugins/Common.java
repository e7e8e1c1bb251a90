/*
 * Receives the web app's login report through Cordova and passes it around inside the process.
 * execute copies the first argument's JSON entries into a string map. Then, on the UI thread, it
 * posts a LoginEvent carrying that map on the process-wide Otto bus that BusProvider holds, and
 * answers the web side. Any other action returns false, which Cordova treats as an unknown action.
 */
package com.lorranor.driver.plugins;

import com.squareup.otto.Bus;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's general Cordova plugin: the web app reports the signed-in driver through "login".
 */
public class Common extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        if (!"login".equals(action)) {
            return false;
        }
        // Only the first argument is read; if it is missing or not an object, JSONException leaves
        // execute and no event is posted.
        JSONObject login = args.getJSONObject(0);
        final Map<String, String> data = new HashMap<>();
        Iterator<String> keys = login.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // getString turns numbers and booleans into their text, so every value reaches the map
            // as a String.
            data.put(key, login.getString(key));
        }
        // Otto's default bus accepts posts on the main thread only.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BusProvider.getIns().post(new LoginEvent(data));
                // Success is sent only after post returns, and Otto has run the subscribers on
                // this thread by then.
                callbackContext.success();
            }
        });
        return true;
    }

    /**
     * Static, so every plugin instance and subscriber in the process shares one bus and its
     * registrations.
     */
    public static class BusProvider {
        private static final Bus BUS = new Bus();

        public static Bus getIns() {
            return BUS;
        }
    }

    public static class LoginEvent {
        private final Map<String, String> data;

        public LoginEvent(Map<String, String> data) {
            this.data = data;
        }

        public Map<String, String> getData() {
            return data;
        }
    }
}
