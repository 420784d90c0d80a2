// Stand-in for Capacitor (com.getcapacitor), whose Android runtime is not served here: it has
// no WebView; the host's side (calling a plugin method, listening to an event) is a Java API.
package com.getcapacitor;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/** The activity that hosts the web app and its plugins. */
public class BridgeActivity extends FragmentActivity {

    private final List<Class<? extends Plugin>> classes = new ArrayList<>();
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    public void registerPlugin(Class<? extends Plugin> plugin) { classes.add(plugin); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Class<? extends Plugin> c : classes) {
            try {
                Plugin p = c.getDeclaredConstructor().newInstance();
                p.activity = this;
                plugins.put(c.getAnnotation(CapacitorPlugin.class).name(), p);
                p.load();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Host side: the web app calls plugin.method(data); the call tells what it resolved. */
    public PluginCall call(String plugin, String method, JSObject data) throws Exception {
        Plugin p = plugins.get(plugin);
        Method m = p.getClass().getMethod(method, PluginCall.class);
        if (!m.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(method);
        PluginCall call = new PluginCall(data);
        m.invoke(p, call);
        return call;
    }

    /** Host side: the web app listens to a plugin's event. */
    public void addListener(String plugin, String event, Consumer<JSObject> listener) {
        plugins.get(plugin).listeners.computeIfAbsent(event, e -> new ArrayList<>()).add(listener);
    }
}
