// Stand-in for Capacitor (com.getcapacitor), whose Android runtime is not served here.
package com.getcapacitor;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/** Base of a native plugin: its activity, and the web side's listeners to its events. */
public class Plugin {

    FragmentActivity activity;
    final Map<String, List<Consumer<JSObject>>> listeners = new HashMap<>();

    public void load() {}

    public Context getContext() { return activity; }

    public FragmentActivity getActivity() { return activity; }

    protected boolean hasListeners(String event) {
        List<Consumer<JSObject>> l = listeners.get(event);
        return l != null && !l.isEmpty();
    }

    protected void notifyListeners(String event, JSObject data) {
        if (hasListeners(event)) for (Consumer<JSObject> l : listeners.get(event)) l.accept(data);
    }
}
