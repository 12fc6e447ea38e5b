/* Stand-in for Capacitor's Plugin (Capacitor's Android runtime is not on Maven Central). */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

/** Base of a plugin: the bridge that created it hands it the activity and the WebView. */
public class Plugin {

    private Bridge bridge;

    void setBridge(Bridge bridge) { this.bridge = bridge; }

    public Bridge getBridge() { return bridge; }

    public Context getContext() { return bridge.getContext(); }

    public Activity getActivity() { return bridge.getActivity(); }

    /** Called once the bridge has created the plugin. */
    public void load() {}

    /** Called when the host activity pauses. */
    protected void handleOnPause() {}
}
