/*
 * Checks how the app's messaging service splits incoming pushes: a push whose type is call starts
 * CallRingtoneService with the caller extras and puts nothing into the page. Other pushes and new
 * tokens reach the running page as window events. Each event is first checked to resolve through
 * the manifest to CallFirebaseMessagingService. It is then delivered by building and starting that
 * service directly, and the main looper is idled so posted script runs before the assertions.
 */
package net.jaldatro.app;

import static net.jaldatro.app.MainActivityTest.idle;
import static net.jaldatro.app.MainActivityTest.launch;
import static net.jaldatro.app.MainActivityTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CallFirebaseMessagingServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Delivers an FCM event to the service that the manifest names for it. */
    private void deliver(Intent event) {
        event.setPackage(app.getPackageName());
        // Fails if the manifest resolves MESSAGING_EVENT for this package to any service other
        // than CallFirebaseMessagingService.
        assertEquals(CallFirebaseMessagingService.class.getName(),
                app.getPackageManager().resolveService(
                        new Intent("com.google.firebase.MESSAGING_EVENT")
                                .setPackage(app.getPackageName()), 0).serviceInfo.name);
        Robolectric.buildService(CallFirebaseMessagingService.class, event).create()
                .startCommand(0, 1);
        // Runs tasks already posted to the main looper, such as the script evaluation that the
        // bridge posts to its WebView.
        idle(0);
    }

    private void push(String... keyValues) {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT");
        // Reads the arguments as key, value pairs; an odd count throws when the loop reads past
        // the end.
        for (int i = 0; i < keyValues.length; i += 2) event.putExtra(keyValues[i], keyValues[i + 1]);
        deliver(event);
    }

    @Test
    public void callPushRingsAndNeverReachesThePlugin() {
        ActivityController<MainActivity> controller = launch();

        push("type", "call", "title", "Bob", "body", "Voice call", "fromUserId", "u9");
        Intent ring = shadowOf(app).getNextStartedService();
        assertEquals(CallRingtoneService.class.getName(), ring.getComponent().getClassName());
        assertEquals("Bob", ring.getStringExtra(CallRingtoneService.EXTRA_CALLER_NAME));
        assertEquals("Voice call", ring.getStringExtra(CallRingtoneService.EXTRA_CALLER_BODY));
        assertEquals("u9", ring.getStringExtra(CallRingtoneService.EXTRA_FROM_USER_ID));

        // With only the type set, the caller texts fall back to defaults and no user id extra is
        // added.
        push("type", "call");
        ring = shadowOf(app).getNextStartedService();
        assertEquals("Incoming Call", ring.getStringExtra(CallRingtoneService.EXTRA_CALLER_NAME));
        assertEquals("Someone is calling you",
                ring.getStringExtra(CallRingtoneService.EXTRA_CALLER_BODY));
        assertFalse(ring.hasExtra(CallRingtoneService.EXTRA_FROM_USER_ID));
        // Null means no script ran in the page, so neither call push was forwarded as a page
        // event.
        assertNull(web(controller).getLastEvaluatedJavascript());
    }

    @Test
    public void otherPushesAndNewTokensReachThePage() {
        ActivityController<MainActivity> controller = launch();

        push("type", "message", "text", "hi");
        assertNull(shadowOf(app).getNextStartedService());
        String js = web(controller).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("\"pushNotificationReceived\"")
                && js.contains("\"text\":\"hi\""));

        // The NEW_TOKEN action goes to onNewToken, which hands the token to the page as a
        // registration event whose value is the token.
        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "tok1"));
        js = web(controller).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("\"registration\"") && js.contains("{\"value\":\"tok1\"}"));
    }
}
