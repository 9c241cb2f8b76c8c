// Stand-in for the MessagingService of Capacitor's push-notifications plugin (not served as a
// build here): hands each message and new token to the page of the running Bridge, and drops
// them when no Bridge runs.
package com.capacitorjs.plugins.pushnotifications;

import com.getcapacitor.Bridge;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class MessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Unlike the real plugin, sends only the data, as a window event.
        send("pushNotificationReceived", "data", new JSONObject(remoteMessage.getData()));
    }

    @Override
    public void onNewToken(String token) {
        send("registration", "value", token);
    }

    private static void send(String eventName, String key, Object value) {
        Bridge bridge = Bridge.getRunning();
        if (bridge == null) return;
        try {
            bridge.triggerWindowJSEvent(eventName, new JSONObject().put(key, value).toString());
        } catch (JSONException ignored) {}
    }
}
