// Stand-in for Capacitor's BridgeWebViewClient (Capacitor's Android library is not served as a
// build here): the WebViewClient that the Bridge sets on its WebView, through which the real one
// serves the bridge's requests.
package com.getcapacitor;

import android.webkit.WebViewClient;

public class BridgeWebViewClient extends WebViewClient {

    /**
     * Ignores the bridge, unlike Capacitor's client, which serves requests through it.
     */
    public BridgeWebViewClient(Bridge bridge) {
    }
}
