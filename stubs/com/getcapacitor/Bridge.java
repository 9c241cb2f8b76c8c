// Stand-in for Capacitor's Bridge (Capacitor's Android library is not served as a build here):
// a WebView with JavaScript on and the bridge's own client, loading the server.url of the app's
// capacitor.config.json.
package com.getcapacitor;

import android.content.Context;
import android.webkit.WebView;

import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class Bridge {

    /** The Bridge of the running activity, to which plugins hand their events. */
    static Bridge running;

    private final WebView webView;
    private BridgeWebViewClient webViewClient;

    Bridge(Context context) {
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new BridgeWebViewClient(this));
        webView.loadUrl(readStartUrl(context));
        running = this;
    }

    private static String readStartUrl(Context context) {
        try (InputStream in = context.getAssets().open("capacitor.config.json")) {
            String config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return new JSONObject(config).getJSONObject("server").getString("url");
        } catch (Exception e) {
            // This stub throws without server.url; real Capacitor then serves the bundled web
            // assets.
            throw new IllegalStateException("capacitor.config.json has no server.url", e);
        }
    }

    public static Bridge getRunning() {
        return running;
    }

    public WebView getWebView() {
        return webView;
    }

    public BridgeWebViewClient getWebViewClient() {
        return webViewClient;
    }

    public void setWebViewClient(BridgeWebViewClient client) {
        webViewClient = client;
        webView.setWebViewClient(client);
    }

    /** Fires a window event in the page, as Capacitor's plugins notify their listeners. */
    public void triggerWindowJSEvent(String eventName, String data) {
        String js = "window.Capacitor&&window.Capacitor.triggerEvent("
                + JSONObject.quote(eventName) + ",\"window\"," + data + ")";
        webView.post(() -> webView.evaluateJavascript(js, null));
    }
}
