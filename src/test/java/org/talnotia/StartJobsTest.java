/*
 * Drives the app's start and account flows end to end through JobTest's helpers: each test either
 * opens Login or signs in with its own phone number, then acts on the current activity's views and
 * checks what they show, the toasts, the shared preferences, or what Dispatch and Firebase
 * Messaging recorded. Waits go through until, which polls a condition. Some checks assert its
 * result, while others only use it to let background work finish before asserting directly.
 */
package org.talnotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.EditText;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.talnotia.android.Functions;
import org.talnotia.android.MessagingService;
import org.talnotia.android.TCPClient;
import org.talnotia.android.activity.Login;
import org.talnotia.android.activity.Order;
import org.talnotia.android.activity.Splash;

import stubs.dispatch.Dispatch;
import stubs.gms.ShadowFirebaseMessaging;

/**
 * Start, sign-up by phone, automatic login, logout, exit by double back and push.
 */
public class StartJobsTest extends JobTest {

    @Test
    public void startAsksLanguageAndPolicyThenOpensLogin() {
        // no city is known before the server's Initialize, then the first active one is the default
        assertEquals(-1, Functions.getInstance().getDefaultCityId(_app));
        openLogin();

        assertTrue(activity() instanceof Login);
        assertEquals("Enter your phone number", text(R.id.textView));
        assertEquals("+370", text(R.id.editText));
        assertEquals(1, Functions.getInstance().getDefaultCityId(_app));
    }

    @Test
    public void startWithoutNetworkShowsDialog() {
        // With no active network info, the connectivity manager reports no connection, so the
        // start stays on Splash and shows its dialog instead of reaching Login.
        shadowOf((ConnectivityManager) _app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        openLogin();

        assertTrue(activity() instanceof Splash);
        assertEquals("No internet connection", text(R.id.textTitle));
    }

    @Test
    public void signUpByPhone() {
        openLogin();
        ((EditText) view(R.id.editText)).setText("37061000002");
        click(R.id.btnSubmit);
        // Without the leading plus, the number is refused on the field itself as an error on the
        // EditText, before signIn uses the proper +370 form.
        assertEquals("Use the format +370…", String.valueOf(((EditText) view(R.id.editText)).getError()));

        signIn("+37061000002");
        assertTrue(activity() instanceof Order);
    }

    @Test
    public void laterStartLogsInWithTheStoredSession() {
        signIn("+37061000003");
        // start relaunches the app with the session that signIn left in loginPrefs, so Order is
        // reached without entering the phone again.
        start();
        until(() -> activity() instanceof Order);
        assertTrue(activity() instanceof Order);

        // a session the server no longer knows: the message, the session is dropped, the next start opens Login
        _app.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE).edit().putString("session", "forgotten").commit();
        start();
        assertTrue(until(() -> "Your session has expired. Please log in again.".equals(toast())));
        // the user leaves the starting screen and comes back: the new start's client replaces the first one, which stops
        Splash splash = (Splash) start();
        // Splash keeps its client in the private _server field, read by reflection; it may still
        // be null until the connection begins, hence the wait.
        assertTrue(until(() -> server(splash) != null));
        TCPClient first = server(splash);
        leaveAndReturn();
        // After leaving and returning, _server holds a different client, and the earlier one must
        // report itself terminated rather than keep running beside the new one.
        assertTrue(until(() -> server(splash) != first));
        assertTrue(first.isTerminated());
        until(() -> activity() instanceof Login);
        assertTrue(activity() instanceof Login);
    }

    @Test
    public void logOutAfterConfirming() {
        signIn("+37061000004");
        menu(R.id.menuItemLogout);
        assertEquals("Do you want to log out?", text(R.id.textView));
        click(R.id.btnPositive);
        // In this dialog btnPositive keeps the user signed in: the dialog closes and Order stays,
        // while btnNegative below is the button that logs out.
        assertNull(dialog());
        assertTrue(activity() instanceof Order);

        menu(R.id.menuItemLogout);
        click(R.id.btnNegative);
        until(() -> activity() instanceof Login);
        assertTrue(activity() instanceof Login);
        // Logging out also drops the client topic in Firebase Messaging, which signIn had
        // subscribed.
        assertFalse(ShadowFirebaseMessaging.getTopics().contains("client"));
    }

    @Test
    public void exitNeedsTwoBackPresses() {
        openLogin();
        back();
        // The first back press only shows a toast and leaves the activity running; the second,
        // sent straight after, finishes it.
        assertEquals("Press back again to exit", toast());
        assertFalse(activity().isFinishing());

        back();
        assertTrue(activity().isFinishing());
    }

    @Test
    public void pushSubscribesOnLoginAndReportsNewToken() {
        signIn("+37061000005");
        assertTrue(ShadowFirebaseMessaging.getTopics().contains("client"));

        // MessagingService is built with Robolectric and handed a new token directly; the app must
        // send it on, after which Dispatch.token for this phone returns it.
        Robolectric.buildService(MessagingService.class).create().get().onNewToken("new-token");
        assertTrue(until(() -> "new-token".equals(Dispatch.token("+37061000005"))));
    }

    /**
     * A missing field or a refused access becomes an IllegalStateException, so the test fails at
     * once instead of comparing nulls.
     */
    private static TCPClient server(Splash splash) {
        try {
            Field server = Splash.class.getDeclaredField("_server");
            server.setAccessible(true);
            return (TCPClient) server.get(splash);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void back() {
        // Only an ACTION_DOWN is dispatched, with the current uptime as both down and event time
        // and no ACTION_UP, which is enough for the activity to count a back press.
        long now = SystemClock.uptimeMillis();
        activity().dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
    }
}
