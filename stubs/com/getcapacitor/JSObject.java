/* Stand-in for Capacitor's JSObject (Capacitor's Android runtime is not on Maven Central). */
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/** A JSON object whose puts do not throw. */
public class JSObject extends JSONObject {

    @Override
    public JSObject put(String key, boolean value) {
        try { super.put(key, value); } catch (JSONException e) { throw new IllegalArgumentException(e); }
        return this;
    }

    public JSObject put(String key, String value) {
        try { super.put(key, value); } catch (JSONException e) { throw new IllegalArgumentException(e); }
        return this;
    }
}
