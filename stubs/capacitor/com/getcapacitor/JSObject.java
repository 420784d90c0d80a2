// Stand-in for Capacitor (com.getcapacitor), whose Android runtime is not served here.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/** A JSONObject whose put needs no try. */
public class JSObject extends JSONObject {

    public JSObject() {}

    public JSObject(String json) throws JSONException { super(json); }

    @Override
    public JSObject put(String key, Object value) {
        try { super.put(key, value); } catch (JSONException e) { throw new IllegalArgumentException(e); }
        return this;
    }

    @Override
    public JSObject put(String key, boolean value) {
        return put(key, (Object) value);
    }
}
