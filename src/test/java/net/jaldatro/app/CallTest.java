/*
 * Drives the ringing path end to end. A call start records an intent for CallRingtoneService, and
 * the test builds the service from it. It then checks the service's foreground call-style
 * notification, the looping ringtone player, the 45 s timeout and what each notification action
 * does. The ringing field holds the service built by ring(), so player() and later steps act on
 * that same instance. Answer actions open MainActivity, which stops the ringing and later tells
 * the page which user to answer; tap and full-screen actions only stop the ringing.
 */
package net.jaldatro.app;

import static net.jaldatro.app.MainActivityTest.idle;
import static net.jaldatro.app.MainActivityTest.launch;
import static net.jaldatro.app.MainActivityTest.pageLoaded;
import static net.jaldatro.app.MainActivityTest.stoppedService;
import static net.jaldatro.app.MainActivityTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.provider.Settings;

import com.getcapacitor.BridgeWebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CallTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<CallRingtoneService> ringing;

    @Before
    public void ringtoneIsPlayable() {
        // Registers the default ringtone with the shadow media player, 3000 ms long and prepared
        // with no delay, so the service can load and play it.
        ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    /** Rings as a call push does, the host starting the service that the app asked for. */
    private Notification ring(String fromUserId) {
        CallFirebaseMessagingService.startCallNotification(app, "Alice", "Video call", fromUserId);
        Intent start = shadowOf(app).getNextStartedService();
        // The recorded start is not run by the test host, so the service is built from that intent
        // and started with start id 1.
        ringing = Robolectric.buildService(CallRingtoneService.class, start).create()
                .startCommand(0, 1);
        return shadowOf(ringing.get()).getLastForegroundNotification();
    }

    private Intent send(PendingIntent pendingIntent) throws Exception {
        pendingIntent.send();
        // Lets the broadcast or activity start behind the pending intent run; the result is null
        // when no activity was started, as with Decline.
        idle(0);
        return shadowOf(app).getNextStartedActivity();
    }

    private MediaPlayer player() {
        // Reads the service's private mediaPlayer field by name, so renaming that field breaks
        // these tests.
        return ReflectionHelpers.getField(ringing.get(), "mediaPlayer");
    }

    @Test
    public void ringsInForegroundWithCallStyleUntilTimeout() {
        Notification notification = ring("u1");

        assertEquals(CallRingtoneService.CALL_NOTIFICATION_ID,
                shadowOf(ringing.get()).getLastForegroundNotificationId());
        assertEquals("jaldatro_calls_v3", notification.getChannelId());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("jaldatro_calls_v3"));
        assertEquals(Notification.CallStyle.class.getName(),
                notification.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals("Alice", notification.extras.getParcelable(
                Notification.EXTRA_CALL_PERSON, android.app.Person.class).getName());
        MediaPlayer player = player();
        assertTrue(player.isLooping());
        assertTrue(player.isPlaying());

        // A second call push while ringing replaces the first call and rings for its own 45 s.
        idle(30_000);
        CallFirebaseMessagingService.startCallNotification(app, "Bob", "Call", "u2");
        ringing.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // The first player is released once the second call takes over.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        player = player();
        assertTrue(player.isPlaying());

        // The timer restarted at the second push: at 30000 + 44999 ms after the first ring the
        // service still runs, and it stops itself at 30000 + 45000 ms.
        idle(44_999);
        assertFalse(shadowOf(ringing.get()).isStoppedBySelf());
        idle(1);
        assertTrue(shadowOf(ringing.get()).isStoppedBySelf());

        ringing.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void missingExtrasGetDefaultTexts() {
        // A start intent with no extras shows the default caller name.
        ringing = Robolectric.buildService(CallRingtoneService.class,
                new Intent(app, CallRingtoneService.class)).create().startCommand(0, 1);
        Notification notification = shadowOf(ringing.get()).getLastForegroundNotification();
        assertEquals("Incoming Call", notification.extras.getParcelable(
                Notification.EXTRA_CALL_PERSON, android.app.Person.class).getName());
    }

    @Test
    public void declineStopsTheRinging() throws Exception {
        Notification notification = ring("u1");
        // Decline is a broadcast handled by CallActionReceiver, so no activity starts and the
        // returned intent is not used.
        send(notification.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT,
                PendingIntent.class));
        assertEquals(CallRingtoneService.class.getName(), stoppedService());
    }

    @Test
    public void answerOnRunningAppStopsRingingAndTellsThePage() throws Exception {
        ActivityController<MainActivity> controller = launch();
        // A user id holding a single quote and a double quote checks how the id is escaped in the
        // script.
        Notification notification = ring("o'brien\"1");

        controller.newIntent(send(notification.extras.getParcelable(
                Notification.EXTRA_ANSWER_INTENT, PendingIntent.class)));
        idle(0);

        assertEquals(CallRingtoneService.class.getName(), stoppedService());
        // The id lands inside a double-quoted script string: the double quote is escaped with a
        // backslash and the single quote is left as it is.
        assertEquals("if(window.webrtcManager){webrtcManager.pendingAnswerFor=\"o'brien\\\"1\"}",
                web(controller).getLastEvaluatedJavascript());
    }

    @Test
    public void answerOnColdStartTellsThePageAfterItHasLoaded() throws Exception {
        Notification notification = ring("u2");
        // The answer intent is itself the activity start; launch checks that it resolves to
        // MainActivity, and the ringing has stopped by the time setup returns.
        ActivityController<MainActivity> controller = launch(send(notification.extras
                .getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent.class)));
        assertEquals(CallRingtoneService.class.getName(), stoppedService());

        pageLoaded(controller);
        // The pending answer is told 500 ms after the page finishes loading: nothing has run at
        // 499 ms, and the script runs at 500 ms.
        idle(499);
        assertNull(web(controller).getLastEvaluatedJavascript());
        idle(1);
        assertEquals("if(window.webrtcManager){webrtcManager.pendingAnswerFor=\"u2\"}",
                web(controller).getLastEvaluatedJavascript());
        // Once the answer has been delivered, the WebView's client class is BridgeWebViewClient.
        assertEquals(BridgeWebViewClient.class, web(controller).getWebViewClient().getClass());
    }

    @Test
    public void tapAndFullScreenOnlyStopTheRinging() throws Exception {
        Notification notification = ring("u3");
        ActivityController<MainActivity> controller = launch(send(notification.contentIntent));
        assertEquals(CallRingtoneService.class.getName(), stoppedService());
        pageLoaded(controller);
        // Runs any delayed work of the cold start, so the null check below covers that start as
        // well as the next two intents.
        idle(500);

        controller.newIntent(send(notification.contentIntent));
        assertEquals(CallRingtoneService.class.getName(), stoppedService());
        controller.newIntent(send(notification.fullScreenIntent));
        assertEquals(CallRingtoneService.class.getName(), stoppedService());
        idle(0);
        // No script ran, so content and full-screen taps never set a pending answer.
        assertNull(web(controller).getLastEvaluatedJavascript());
    }
}
