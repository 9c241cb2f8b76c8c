/*
 * Plays the default ringtone in a loop and keeps an incoming-call notification in the foreground
 * until the 45-second timeout fires, stop() is called, or a new start command replaces the call.
 * Each start command reads the caller extras, builds the notification, promotes the service under
 * one fixed notification id, then swaps out the previous player and timeout for new ones.
 * onDestroy undoes all of it: it clears the timeout, releases the player and cancels the
 * notification. The call channel is silent and does not vibrate, so the MediaPlayer is the only
 * source of ringing sound.
 */
package net.jaldatro.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;

/**
 * Foreground service that plays the system ringtone and shows a full-screen
 * incoming-call notification.
 *
 * It auto-stops after TIMEOUT_MS or when stop() is called.
 */
public class CallRingtoneService extends Service {

    /**
     * These extra keys are the contract with CallFirebaseMessagingService, which puts them on the
     * intent that starts this service.
     */
    static final String EXTRA_CALLER_NAME = "caller_name";
    static final String EXTRA_CALLER_BODY = "caller_body";
    static final String EXTRA_FROM_USER_ID = "from_user_id";
    /**
     * startForeground and the cancel in onDestroy share this id, so a second call replaces the
     * existing notification instead of adding another.
     */
    static final int CALL_NOTIFICATION_ID = 9001;

    private static final String CALLS_CHANNEL = "jaldatro_calls_v3";
    /**
     * 45_000 ms means the phone rings for 45 seconds before the service stops itself.
     */
    private static final long TIMEOUT_MS = 45_000;

    /**
     * Holds the one active player; it is replaced on every start command and set to null in
     * onDestroy.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Handler on the main looper that runs the timeout; the timeout is the only thing posted to
     * it, so removeCallbacksAndMessages(null) clears only that.
     */
    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        // A call push can arrive before MainActivity has created the channel.
        createChannel(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent and a missing extra both end in the same defaults: the null intent through
        // these ternaries, the missing extra through the null checks below.
        String callerName = (intent != null)
                ? intent.getStringExtra(EXTRA_CALLER_NAME) : "Incoming Call";
        String callerBody = (intent != null)
                ? intent.getStringExtra(EXTRA_CALLER_BODY) : "Someone is calling you";
        String fromUserId = (intent != null)
                ? intent.getStringExtra(EXTRA_FROM_USER_ID) : null;

        if (callerName == null) callerName = "Incoming Call";
        if (callerBody == null) callerBody = "Someone is calling you";

        Notification notification = buildCallNotification(callerName, callerBody, fromUserId);
        // Called before any audio work so the service is promoted soon after
        // startForegroundService; each new call reuses the same id and updates the one visible
        // notification.
        startForeground(CALL_NOTIFICATION_ID, notification);

        // A new start command replaces the earlier call: its player is released and its timeout
        // removed before the new ones start.
        handler.removeCallbacksAndMessages(null);
        if (mediaPlayer != null) mediaPlayer.release();
        startRingtone();

        // stopSelf after 45 s leads to onDestroy, which stops the ringtone and removes the
        // notification.
        handler.postDelayed(this::stopSelf, TIMEOUT_MS);

        // START_NOT_STICKY: if the system kills the service, it is not restarted with a null
        // intent to ring again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The request codes 0 to 3 are distinct, so the four PendingIntents never overwrite each
     * other, and FLAG_UPDATE_CURRENT puts the newest call's from_user_id into the existing ones.
     */
    private Notification buildCallNotification(String callerName,
                                                String body,
                                                String fromUserId) {
        // Answer action → MainActivity
        Intent answerIntent = new Intent(this, MainActivity.class);
        // NEW_TASK is required to start an activity from a service context.
        answerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Only this intent carries call_action "answer", which is what lets MainActivity set the
        // pending answer; tap and full-screen intents only stop the ringing.
        answerIntent.putExtra("call_action", "answer");
        // MainActivity treats any launch that carries from_user_id as a response to the call and
        // stops the ringing.
        if (fromUserId != null) answerIntent.putExtra("from_user_id", fromUserId);
        PendingIntent answerPending = PendingIntent.getActivity(
                this, 0, answerIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Decline action
        Intent declineIntent = new Intent(this, CallActionReceiver.class);
        // The receiver uses this action to tell a decline apart from other broadcasts.
        declineIntent.setAction(CallActionReceiver.ACTION_DECLINE);
        if (fromUserId != null) declineIntent.putExtra("from_user_id", fromUserId);
        PendingIntent declinePending = PendingIntent.getBroadcast(
                this, 1, declineIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Tap on the notification opens the app's launch intent
        Intent tapIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // Falls back to MainActivity directly when the package has no launch intent.
        if (tapIntent == null) tapIntent = new Intent(this, MainActivity.class);
        tapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (fromUserId != null) tapIntent.putExtra("from_user_id", fromUserId);
        PendingIntent launchPending = PendingIntent.getActivity(
                this, 2, tapIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Full-screen intent activity
        Intent fullScreenIntent = new Intent(this, MainActivity.class);
        fullScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (fromUserId != null) fullScreenIntent.putExtra("from_user_id", fromUserId);
        PendingIntent fullScreenPending = PendingIntent.getActivity(
                this, 3, fullScreenIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Android 12 (S) and later use CallStyle, which draws its own decline and answer buttons;
        // older versions get a title, text and two plain actions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // CallStyle gives the big call layout with Answer/Decline buttons
            Person caller = new Person.Builder().setName(callerName).setImportant(true).build();
            // Sound and vibration are set to null here as well as on the channel, so the
            // notification itself never makes noise.
            return new NotificationCompat.Builder(this, CALLS_CHANNEL)
                    .setSmallIcon(android.R.drawable.sym_call_incoming)
                    .setContentIntent(launchPending)
                    .setFullScreenIntent(fullScreenPending, true)
                    .setOngoing(true)
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setStyle(NotificationCompat.CallStyle.forIncomingCall(
                            caller, declinePending, answerPending))
                    .setSound(null)
                    .setVibrate(null)
                    .build();
        } else {
            // Plain action buttons on older Android versions
            return new NotificationCompat.Builder(this, CALLS_CHANNEL)
                    .setSmallIcon(android.R.drawable.sym_call_incoming)
                    .setContentTitle(callerName)
                    .setContentText(body)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setOngoing(true)
                    .setContentIntent(launchPending)
                    .setFullScreenIntent(fullScreenPending, true)
                    .addAction(android.R.drawable.sym_call_missed, "Decline", declinePending)
                    .addAction(android.R.drawable.sym_call_incoming, "Answer", answerPending)
                    .setSound(null)
                    .setVibrate(null)
                    .build();
        }
    }

    /**
     * Loads the default ringtone and calls prepare synchronously. Any failure is swallowed, so the
     * notification still shows but without sound.
     */
    private void startRingtone() {
        try {
            Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(this, ringtoneUri);
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            // Looping keeps the tone going until onDestroy stops the player or a new start command
            // releases it.
            mediaPlayer.setLooping(true);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception ignored) {}
    }

    @Override
    public void onDestroy() {
        // Removes the pending timeout so that a stopSelf left over from this call cannot fire
        // later.
        handler.removeCallbacksAndMessages(null);
        if (mediaPlayer != null) {
            try { mediaPlayer.stop(); mediaPlayer.release(); } catch (Exception ignored) {}
            mediaPlayer = null;
        }
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Cancels the notification by its id, so it is removed even when the service stops by
        // timeout.
        if (nm != null) nm.cancel(CALL_NOTIFICATION_ID);
        super.onDestroy();
    }

    /** Stop the ringtone service. */
    static void stop(Context context) {
        // stopService leads to onDestroy when the service is running and has no effect otherwise.
        context.stopService(new Intent(context, CallRingtoneService.class));
    }

    /**
     * Static so that MainActivity can create the channel too. Creating a channel whose id already
     * exists is allowed, so calling this from both places is harmless.
     */
    static void createChannel(Context context) {
        // Channels exist only on Android O and later; below O, the channel id given to the builder
        // is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = context.getSystemService(NotificationManager.class);
            NotificationChannel ch = new NotificationChannel(
                    CALLS_CHANNEL, "Calls",
                    NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("Incoming call notifications");
            ch.setSound(null, null);
            ch.enableVibration(false);
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(ch);
        }
    }
}
