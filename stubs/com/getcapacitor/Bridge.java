/* Stand-in for Capacitor's Bridge (Capacitor's Android runtime is not on Maven Central). */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Holds the WebView and the plugins, and runs the web panel's calls on them by name. */
public class Bridge {

    private final Activity activity;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    public Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        this.webView = new WebView(activity);
        for (Class<? extends Plugin> cls : pluginClasses) {
            CapacitorPlugin info = cls.getAnnotation(CapacitorPlugin.class);
            String name = info != null ? info.name() : cls.getSimpleName();
            try {
                Plugin plugin = cls.getDeclaredConstructor().newInstance();
                plugin.setBridge(this);
                plugins.put(name, plugin);
                plugin.load();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plugin " + name, e);
            }
        }
    }

    public Activity getActivity() { return activity; }

    public Context getContext() { return activity; }

    public WebView getWebView() { return webView; }

    /** Runs the plugin's @PluginMethod of that name with the call, as the web panel would. */
    public void callPluginMethod(String pluginId, String methodName, PluginCall call) {
        Plugin plugin = plugins.get(pluginId);
        if (plugin == null) throw new IllegalArgumentException("no plugin " + pluginId);
        Method method;
        try {
            method = plugin.getClass().getMethod(methodName, PluginCall.class);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException("no method " + pluginId + "." + methodName, e);
        }
        if (!method.isAnnotationPresent(PluginMethod.class)) {
            throw new IllegalArgumentException("not a plugin method: " + pluginId + "." + methodName);
        }
        try {
            // The method runs here on the calling thread and finishes before callPluginMethod
            // returns, whereas Capacitor's Bridge posts plugin calls to its own background thread.
            method.invoke(plugin, call);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            throw new IllegalStateException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Hands the activity's pause to each plugin. */
    public void onPause() {
        for (Plugin plugin : plugins.values()) plugin.handleOnPause();
    }
}
