package net.jaldatro.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

    /**
     * Both fields hold values captured before super.onCreate until the bridge exists; each is
     * cleared once its deferred action is installed.
     */
    private String pendingAuthUrl = null;
    private String pendingCallFromUserId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Capture deep link before super.onCreate
        Uri deepLinkUri = (getIntent() != null) ? getIntent().getData() : null;
        // buildAuthUrl returns null for any host other than auth, so a test-call link leaves this
        // field null.
        if (deepLinkUri != null && "jaldatro".equals(deepLinkUri.getScheme())) {
            pendingAuthUrl = buildAuthUrl(deepLinkUri);
        }

        // Pick up a call-answer intent on cold start
        if (getIntent() != null) {
            String fromUserId = getIntent().getStringExtra("from_user_id");
            // Any launch that carries from_user_id is treated as a call response and stops the
            // ringing, whichever of the three notification intents was used; only the Answer
            // intent (call_action "answer") also sets the pending answer, as in onNewIntent.
            if (fromUserId != null) {
                if ("answer".equals(getIntent().getStringExtra("call_action"))) {
                    pendingCallFromUserId = fromUserId;
                }
                CallRingtoneService.stop(this);
            }
        }

        // Every step below calls getBridge(), so they run after super.onCreate; the checks above
        // only read the intent.
        super.onCreate(savedInstanceState);

        createNotificationChannels();
        CallRingtoneService.createChannel(this);
        checkFirebaseAvailable();
        registerNativeBridge();

        // handleTestCallDeepLink checks the scheme and host itself, so any deep link can be passed
        // to it.
        if (deepLinkUri != null) {
            handleTestCallDeepLink(deepLinkUri);
        }

        if (pendingAuthUrl != null) {
            waitForWebViewThenNavigate(pendingAuthUrl);
            pendingAuthUrl = null;
        }

        if (pendingCallFromUserId != null) {
            injectPendingAnswer(pendingCallFromUserId);
            pendingCallFromUserId = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null) return;

        String fromUserId = intent.getStringExtra("from_user_id");
        // A call response takes priority and returns before any deep-link handling.
        if (fromUserId != null) {
            CallRingtoneService.stop(this);
            String callAction = intent.getStringExtra("call_action");
            if ("answer".equals(callAction)) {
                // Because the page is assumed to be loaded, the JS is injected right away.
                // JSONObject.quote turns abc into "abc" with escapes, and the window.webrtcManager
                // guard makes the script do nothing when that object is absent.
                evaluateJs(
                    "if(window.webrtcManager){webrtcManager.pendingAnswerFor=" + JSONObject.quote(fromUserId) + "}"
                );
            }
            return;
        }

        Uri uri = intent.getData();
        if (uri == null || !"jaldatro".equals(uri.getScheme())) return;
        // Test-call links are handled first; only links that are not test calls reach the auth
        // check.
        if (handleTestCallDeepLink(uri)) return;
        String authUrl = buildAuthUrl(uri);
        if (authUrl != null) navigateWebView(authUrl);
    }

    private String buildAuthUrl(Uri uri) {
        try {
            if (!"auth".equals(uri.getHost())) return null;
            String token = uri.getQueryParameter("token");
            if (token == null || token.isEmpty()) return null;
            String hash = uri.getQueryParameter("hash");
            return "https://chat-app.example/?authToken=" + Uri.encode(token)
                    + ((hash != null && !hash.isEmpty()) ? hash : "#/chat");
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Returns true only when it handled the link. It passes no user id, so this notification's
     * intents carry no from_user_id.
     */
    private boolean handleTestCallDeepLink(Uri uri) {
        if (uri == null || !"jaldatro".equals(uri.getScheme())) return false;
        if (!"test-call".equals(uri.getHost())) return false;
        String title = uri.getQueryParameter("title");
        String body = uri.getQueryParameter("body");
        CallFirebaseMessagingService.startCallNotification(
                this,
                title != null ? title : "Test Call",
                body != null ? body : "Incoming test call",
                null);
        return true;
    }

    private void injectPendingAnswer(final String fromUserId) {
        try {
            final Bridge bridge = getBridge();
            if (bridge == null || bridge.getWebView() == null) return;
            // The waiting client extends the bridge's own, so the bridge keeps handling requests;
            // the client it replaced is set back after the first matching page load.
            final BridgeWebViewClient previous = bridge.getWebViewClient();
            bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Page loads from any other host leave the waiting client in place; the 500 ms
                    // delay gives the page's scripts time to run before the injection.
                    if (url != null && url.contains("chat-app.example")) {
                        bridge.setWebViewClient(previous);
                        view.postDelayed(() ->
                                evaluateJs("if(window.webrtcManager){webrtcManager.pendingAnswerFor=" + JSONObject.quote(fromUserId) + "}"),
                                500);
                    }
                }
            });
        } catch (Exception ignored) {}
    }

    /**
     * Posts to the WebView's thread and ignores the result of the evaluation.
     */
    private void evaluateJs(final String js) {
        try {
            Bridge bridge = getBridge();
            if (bridge == null || bridge.getWebView() == null) return;
            bridge.getWebView().post(() -> bridge.getWebView().evaluateJavascript(js, null));
        } catch (Exception ignored) {}
    }

    private void waitForWebViewThenNavigate(final String url) {
        try {
            final Bridge bridge = getBridge();
            if (bridge == null || bridge.getWebView() == null) return;
            // As in injectPendingAnswer, the waiting client extends the bridge's own and sets back
            // the client it replaced, so a waiting client set before it fires on the next load.
            final BridgeWebViewClient previous = bridge.getWebViewClient();
            bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
                @Override
                public void onPageFinished(WebView view, String loadedUrl) {
                    super.onPageFinished(view, loadedUrl);
                    if (loadedUrl != null && loadedUrl.contains("chat-app.example")) {
                        bridge.setWebViewClient(previous);
                        // Loads the auth URL 300 ms after the first page from the web host
                        // finishes loading.
                        view.postDelayed(() -> view.loadUrl(url), 300);
                    }
                }
            });
        } catch (Exception ignored) {}
    }

    private void navigateWebView(final String url) {
        try {
            Bridge bridge = getBridge();
            if (bridge == null) return;
            final WebView webView = bridge.getWebView();
            if (webView == null) return;
            webView.post(() -> webView.loadUrl(url));
        } catch (Exception ignored) {}
    }

    private void checkFirebaseAvailable() {
        boolean available = false;
        try {
            // getIdentifier returns 0 when the google_app_id string resource does not exist; that
            // resource is taken as the sign that Firebase is configured.
            int resId = getResources().getIdentifier("google_app_id", "string", getPackageName());
            available = resId != 0;
        } catch (Exception ignored) {}
        try {
            Bridge bridge = getBridge();
            if (bridge != null && bridge.getWebView() != null) {
                // WebView exposes an added interface to pages loaded after the call, so the web
                // app sees window.__NativeFirebase from its next load onward.
                bridge.getWebView().addJavascriptInterface(new FirebaseFlag(available), "__NativeFirebase");
            }
        } catch (Exception ignored) {}
    }

    private void registerNativeBridge() {
        try {
            Bridge bridge = getBridge();
            if (bridge != null && bridge.getWebView() != null) {
                bridge.getWebView().addJavascriptInterface(new NativeCallBridge(this), "__NativeCall");
            }
        } catch (Exception ignored) {}
    }

    private void createNotificationChannels() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);

            NotificationChannel messages = new NotificationChannel(
                    "jaldatro_messages",
                    "Messages",
                    NotificationManager.IMPORTANCE_HIGH);
            messages.setDescription("Chat message notifications");
            nm.createNotificationChannel(messages);

            // Delete superseded call channels
            nm.deleteNotificationChannel("jaldatro_calls");
            nm.deleteNotificationChannel("jaldatro_calls_v2");
        }
    }

    /**
     * The value is fixed when the object is built; JS reads it through isAvailable().
     */
    private static class FirebaseFlag {
        private final boolean available;
        FirebaseFlag(boolean available) { this.available = available; }
        @JavascriptInterface
        public boolean isAvailable() { return available; }
    }

    /** JS bridge wired to Capacitor's WebView under the name "__NativeCall". */
    private static class NativeCallBridge {
        /**
         * This is the activity that registered the bridge; it is used only to stop the ringtone
         * service.
         */
        private final Context context;

        NativeCallBridge(Context context) { this.context = context; }

        @JavascriptInterface
        public void dismiss() { CallRingtoneService.stop(context); }

        @JavascriptInterface
        public void deleteFcmToken() {
            try {
                // deleteToken runs asynchronously and its result is ignored; errors thrown while
                // starting it, such as Firebase not being set up, are caught.
                FirebaseMessaging.getInstance().deleteToken()
                        .addOnCompleteListener(task -> {});
            } catch (Exception ignored) {}
        }
    }
}
