/*
 * Stand-in for Capacitor's BridgeActivity (Capacitor's Android runtime is not on Maven Central):
 * a plain Activity whose content is the bridge's WebView.
 */
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends Activity {

    private final List<Class<? extends Plugin>> initialPlugins = new ArrayList<>();
    private Bridge bridge;

    /** Registers one of the app's own plugins; call it before super.onCreate. */
    public void registerPlugin(Class<? extends Plugin> plugin) { initialPlugins.add(plugin); }

    public Bridge getBridge() { return bridge; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bridge = new Bridge(this, initialPlugins);
        setContentView(bridge.getWebView());
    }

    @Override
    protected void onPause() {
        super.onPause();
        bridge.onPause();
    }
}
