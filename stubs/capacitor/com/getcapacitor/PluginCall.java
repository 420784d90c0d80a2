// Stand-in for Capacitor (com.getcapacitor), whose Android runtime is not served here.
package com.getcapacitor;

/** One call from the web side: its data, and what the plugin resolved (null while open). */
public class PluginCall {

    private final JSObject data;
    private JSObject resolved;

    public PluginCall(JSObject data) { this.data = data; }

    public String getString(String name) { return getString(name, null); }

    public String getString(String name, String def) {
        Object v = data.opt(name);
        return v instanceof String ? (String) v : def;
    }

    public Boolean getBoolean(String name, Boolean def) {
        Object v = data.opt(name);
        return v instanceof Boolean ? (Boolean) v : def;
    }

    public Integer getInt(String name, Integer def) {
        Object v = data.opt(name);
        return v instanceof Integer ? (Integer) v : def;
    }

    public void resolve() { resolve(new JSObject()); }

    public void resolve(JSObject data) { resolved = data; }

    /** Host side: what the call resolved, or null while it is still open. */
    public JSObject getResolved() { return resolved; }
}
