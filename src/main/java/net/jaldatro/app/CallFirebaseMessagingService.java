package net.jaldatro.app;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Extends Capacitor's MessagingService so that FCM data-only call messages
 * bypass the plugin's own notification handling and instead start
 * CallRingtoneService as a foreground service.
 *
 * Any non-call messages are forwarded to the plugin so that regular push
 * notifications continue to work.
 */
public class CallFirebaseMessagingService extends MessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // Only the "type" data field decides routing; a missing field yields null, which falls
        // through to the plugin like any non-call message.
        String type = data.get("type");

        if ("call".equals(type)) {
            // Title and body fall back to fixed texts when the payload omits them, while
            // fromUserId may stay null and is then left off the intent.
            startCallNotification(this,
                    data.getOrDefault("title", "Incoming Call"),
                    data.getOrDefault("body", "Someone is calling you"),
                    data.get("fromUserId"));
            // Do NOT call super.onMessageReceived() — the call is handled entirely
            // by CallRingtoneService.
            return;
        }

        // All other messages (chat pushes etc.) go through the plugin normally.
        super.onMessageReceived(remoteMessage);
    }

    /** Starts the ringtone service for an incoming call. */
    static void startCallNotification(Context context,
                                      String title,
                                      String body,
                                      String fromUserId) {
        Intent serviceIntent = new Intent(context, CallRingtoneService.class);
        serviceIntent.putExtra(CallRingtoneService.EXTRA_CALLER_NAME, title);
        serviceIntent.putExtra(CallRingtoneService.EXTRA_CALLER_BODY, body);
        if (fromUserId != null) {
            serviceIntent.putExtra(CallRingtoneService.EXTRA_FROM_USER_ID, fromUserId);
        }
        // From Android O on, a background start must use startForegroundService, and the service
        // must then call startForeground promptly, which onStartCommand does before anything else.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
    }

    /** Dismiss the ringing notification from outside (e.g. after answer/decline). */
    public static void dismissCallNotification(Context context) {
        CallRingtoneService.stop(context);
    }
}
