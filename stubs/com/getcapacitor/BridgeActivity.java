// Stand-in for Capacitor's BridgeActivity (Capacitor's Android library is not served as a build
// here): creates the Bridge, shows its WebView and loads the app's start URL.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

public class BridgeActivity extends Activity {

    private Bridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bridge = new Bridge(this);
        setContentView(bridge.getWebView());
    }

    @Override
    protected void onDestroy() {
        if (Bridge.running == bridge) Bridge.running = null;
        super.onDestroy();
    }

    public Bridge getBridge() {
        return bridge;
    }
}
