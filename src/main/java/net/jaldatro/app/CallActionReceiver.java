package net.jaldatro.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives the Decline action of the call notification and stops the ringing. */
public class CallActionReceiver extends BroadcastReceiver {

    static final String ACTION_DECLINE = "net.jaldatro.app.CALL_DECLINE";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action reaching this receiver is ignored, so only the Decline broadcast stops
        // the ringing.
        if (ACTION_DECLINE.equals(intent.getAction())) {
            CallFirebaseMessagingService.dismissCallNotification(context);
        }
    }
}
