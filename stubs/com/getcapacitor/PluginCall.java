/* Stand-in for Capacitor's PluginCall (Capacitor's Android runtime is not on Maven Central). */
package com.getcapacitor;

import java.util.function.Consumer;

/** One call from the web panel: its JSON options in, what the method resolves back to the caller. */
public class PluginCall {

    private final JSObject data;
    private final Consumer<JSObject> onResolve;

    public PluginCall(JSObject data, Consumer<JSObject> onResolve) {
        this.data = data == null ? new JSObject() : data;
        this.onResolve = onResolve;
    }

    public String getString(String name) {
        Object v = data.opt(name);
        return v instanceof String ? (String) v : null;
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object v = data.opt(name);
        return v instanceof Boolean ? (Boolean) v : defaultValue;
    }

    public void resolve() { resolve(new JSObject()); }

    public void resolve(JSObject result) {
        if (onResolve != null) onResolve.accept(result);
    }
}
