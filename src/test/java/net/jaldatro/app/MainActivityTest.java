/*
 * Tests MainActivity's start-up, links and page objects, and holds static helpers that the call
 * tests import. The helpers start the activity the way the host would, through an intent the
 * manifest must resolve. They then read what the bridge's WebView loaded or evaluated, advance the
 * main looper clock to fire delayed work, and report a finished page load by hand. Several
 * behaviours wait for that page load, so tests call pageLoaded and then idle before asserting.
 */
package net.jaldatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.BridgeWebViewClient;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The start URL each launch is expected to load; pageLoaded reports this URL plus a slash as
     * the finished page.
     */
    static final String CHAT = "https://chat-app.example";

    /** Starts MainActivity as the host does: the manifest resolves the intent. */
    static ActivityController<MainActivity> launch(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        // Fails unless an intent filter in the manifest routes the intent to MainActivity, so
        // links and notification intents are matched as the host would match them.
        assertEquals(MainActivity.class.getName(),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        // setup runs the activity through create, start and resume, so the bridge and its WebView
        // exist on return.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static ActivityController<MainActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    static ShadowWebView web(ActivityController<MainActivity> controller) {
        return shadowOf(controller.get().getBridge().getWebView());
    }

    static void idle(long ms) {
        // Moves the looper clock forward by ms and runs everything due by then; 0 runs only what
        // is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The host's part of a page load: the chat site has finished loading. */
    static void pageLoaded(ActivityController<MainActivity> controller) {
        WebView webView = controller.get().getBridge().getWebView();
        // Calls onPageFinished on whichever client the WebView holds at that moment, so a client
        // that MainActivity put in place sees the load.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, CHAT + "/");
    }

    /** Calls a method of an object that the page sees under the given name. */
    static Object callFromPage(ActivityController<MainActivity> controller, String name,
                               String method) throws Exception {
        Object target = web(controller).getJavascriptInterface(name);
        // Only no-argument methods are found; setAccessible lets the call go through even when the
        // class or method is not public.
        Method m = target.getClass().getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(target);
    }

    static String stoppedService() {
        // Each call takes the next recorded stop, so each stop can be asserted once; the result is
        // null when none is left.
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        return stopped == null ? null : stopped.getComponent().getClassName();
    }

    @Test
    public void launchLoadsStartUrlSetsUpChannelsAndPageObjects() throws Exception {
        NotificationManager nm = RuntimeEnvironment.getApplication()
                .getSystemService(NotificationManager.class);
        // Older call channel ids created up front show that launch deletes them and keeps only the
        // current one.
        nm.createNotificationChannel(new NotificationChannel("jaldatro_calls", "Calls",
                NotificationManager.IMPORTANCE_HIGH));
        nm.createNotificationChannel(new NotificationChannel("jaldatro_calls_v2", "Calls",
                NotificationManager.IMPORTANCE_HIGH));

        ActivityController<MainActivity> controller = launch();

        assertEquals(CHAT, web(controller).getLastLoadedUrl());
        assertTrue(controller.get().getBridge().getWebView().getSettings().getJavaScriptEnabled());
        assertNotNull(nm.getNotificationChannel("jaldatro_messages"));
        assertNotNull(nm.getNotificationChannel("jaldatro_calls_v3"));
        assertNull(nm.getNotificationChannel("jaldatro_calls"));
        assertNull(nm.getNotificationChannel("jaldatro_calls_v2"));
        assertNotNull(web(controller).getJavascriptInterface("__NativeCall"));
        // The method's result comes back boxed, so it is compared with Boolean false.
        assertEquals(false, callFromPage(controller, "__NativeFirebase", "isAvailable"));
    }

    @Test
    public void signInLinkOnColdStartOpensAuthUrlOnceThePageHasLoaded() {
        // The hash parameter is percent-encoded, and %23 decodes to the # that starts the page
        // route.
        ActivityController<MainActivity> controller =
                launch(link("jaldatro://auth?token=T1&hash=%23/room/7"));
        // On a cold start the chat site loads first; the auth URL waits for the page load.
        assertEquals(CHAT, web(controller).getLastLoadedUrl());

        pageLoaded(controller);
        idle(300);

        // Token T1 goes into the authToken query and the decoded hash is kept as the fragment,
        // giving CHAT + /?authToken=T1#/room/7.
        assertEquals(CHAT + "/?authToken=T1#/room/7", web(controller).getLastLoadedUrl());
        assertEquals(BridgeWebViewClient.class, web(controller).getWebViewClient().getClass());
    }

    @Test
    public void signInLinkOnRunningAppOpensAtOnceAndNeedsToken() {
        ActivityController<MainActivity> controller = launch();

        // An empty or absent token loads nothing, so the start URL is still the last one loaded.
        controller.newIntent(link("jaldatro://auth?token="));
        controller.newIntent(link("jaldatro://auth"));
        idle(0);
        assertEquals(CHAT, web(controller).getLastLoadedUrl());

        controller.newIntent(link("jaldatro://auth?token=a%20b"));
        idle(0);
        // The token keeps its percent encoding in the query, and with no hash parameter the route
        // defaults to #/chat.
        assertEquals(CHAT + "/?authToken=a%20b#/chat", web(controller).getLastLoadedUrl());
    }

    @Test
    public void testCallLinkRingsColdAndRunning() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> controller =
                launch(link("jaldatro://test-call?title=Ann&body=Ring"));
        Intent ring = shadowOf(app).getNextStartedService();
        assertEquals(CallRingtoneService.class.getName(), ring.getComponent().getClassName());
        assertEquals("Ann", ring.getStringExtra(CallRingtoneService.EXTRA_CALLER_NAME));
        assertEquals("Ring", ring.getStringExtra(CallRingtoneService.EXTRA_CALLER_BODY));

        controller.newIntent(link("jaldatro://test-call"));
        ring = shadowOf(app).getNextStartedService();
        // With no title or body the test call uses default texts.
        assertEquals("Test Call", ring.getStringExtra(CallRingtoneService.EXTRA_CALLER_NAME));
        assertEquals("Incoming test call",
                ring.getStringExtra(CallRingtoneService.EXTRA_CALLER_BODY));
    }

    @Test
    public void pageCanDismissTheRingingAndDeleteTheFcmToken() throws Exception {
        ActivityController<MainActivity> controller = launch();
        String token = FirebaseMessaging.getInstance().getToken().getResult();

        callFromPage(controller, "__NativeCall", "dismiss");
        assertEquals(CallRingtoneService.class.getName(), stoppedService());

        callFromPage(controller, "__NativeCall", "deleteFcmToken");
        idle(0);
        // After the page deletes the token, asking again yields a new one, so a different value
        // shows that the delete ran.
        assertNotEquals(token, FirebaseMessaging.getInstance().getToken().getResult());
    }
}
