package org.talnotia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.prilevel.androidtools.holder.MenuItemHolder;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.talnotia.android.StaticVariables;
import org.talnotia.android.activity.Login;
import org.talnotia.android.activity.Order;
import org.talnotia.db.MainDBAdapter;
import org.talnotia.protocol.AnswerProtocol;

import stubs.StubServers;
import stubs.dispatch.SmsOutbox;

/**
 * Base of the job tests: does the host's part as stubs.Start does (stand-ins, app signature, a device id), launches
 * activities and follows those the app starts, runs the main looper while the app's network threads work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {
    protected Application _app;
    protected ActivityController<? extends Activity> _controller;
    /** Intents the app started that are not its own activities (settings, dialer, ...). */
    protected final List<Intent> _intents = new ArrayList<>();

    @Before
    public void startHost() throws Exception {
        StubServers.startAll();
        _app = RuntimeEnvironment.getApplication();
        StubServers.installAppSignature(_app);
        // On a device each start is a new process: the statics the app fills once must not keep an earlier test's client and database.
        AnswerProtocol.getAnswers().clear();
        AnswerProtocol.load();
        Field db = MainDBAdapter.class.getDeclaredField("_instance");
        db.setAccessible(true);
        db.set(null, null);
        if (StaticVariables.getClient().getDeviceId() == null) {
            Settings.Secure.putString(_app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1c0ffee0d15ea5");
            StaticVariables.getClient().setDeviceId(Settings.Secure.getString(_app.getContentResolver(), Settings.Secure.ANDROID_ID));
        }
    }

    protected Activity activity() {
        return _controller.get();
    }

    /** Launches the launcher activity (Splash) as the system does. */
    protected Activity start() {
        return launch(_app.getPackageManager().getLaunchIntentForPackage(_app.getPackageName()));
    }

    protected Activity launch(Intent intent) {
        if (_controller != null) {
            _controller.pause().stop();
            if (_controller.get().isFinishing()) {
                _controller.destroy();
            }
        }
        try {
            _controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return _controller.get();
    }

    /**
     * Runs the main looper (and the app's activity starts) until condition holds, for at most 30 s; returns it.
     */
    protected boolean until(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (Intent next; (next = shadowOf(_app).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().startsWith("org.talnotia.")) {
                    launch(next);
                } else {
                    _intents.add(next);
                }
            }
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /** The showing dialog, or null. */
    protected Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The view with this id in the showing dialog, else in the current activity. */
    @SuppressWarnings("unchecked")
    protected <V extends View> V view(int id) {
        View view = dialog() != null ? dialog().findViewById(id) : null;
        return (V) (view != null ? view : activity().findViewById(id));
    }

    /** The user leaves the app and comes back to the same screen. */
    protected void leaveAndReturn() {
        _controller.pause().stop();
        _controller.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Gives an answer under way 3 s with the main thread busy: the list the adapter reads must not change behind the
     * list view's back, or its next layout fails.
     */
    protected void assertListUnchangedOffTheMainThread(ListView list) throws InterruptedException {
        for (int i = 0; i < 60 && list.getAdapter().getCount() == list.getCount(); i++) {
            Thread.sleep(50);
        }
        assertEquals(list.getCount(), list.getAdapter().getCount());
    }

    protected void click(int id) {
        view(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected String text(int id) {
        return String.valueOf(((TextView) view(id)).getText());
    }

    /** Splash: picks English in the language dialog, accepts the policy, and waits for Login (or a dialog). */
    protected void openLogin() {
        start();
        until(() -> dialog() != null && view(R.id.listView) != null);
        ListView languages = view(R.id.listView);
        languages.performItemClick(languages.getAdapter().getView(1, null, languages), 1, 1);
        click(R.id.btnPositive);
        until(() -> dialog() != null && view(R.id.webView) != null);
        click(R.id.btnPositive);
        until(() -> activity() instanceof Login && view(R.id.btnSubmit) != null || dialog() != null);
    }

    /** Opens the Order screen's drawer menu and taps its item with this id (R.id.menuItem...). */
    protected void menu(int itemId) {
        click(R.id.btnMenu);
        ListView list = activity().findViewById(R.id.menuFrame).findViewById(R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (((MenuItemHolder) list.getItemAtPosition(i)).getId() == itemId) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs up and in as a user does, from Login if it shows: phone, Register, the SMS's password, Login; ends on Order. */
    protected void signIn(String phone) {
        if (_controller == null || !(activity() instanceof Login)) {
            openLogin();
        }
        ((EditText) view(R.id.editText)).setText(phone);
        click(R.id.btnSubmit);
        until(() -> SmsOutbox.last(phone) != null && ((EditText) view(R.id.editText)).getHint().length() == 0);
        ((EditText) view(R.id.editText)).setText(SmsOutbox.last(phone).replaceAll("(?s).*code: (\\d+).*", "$1"));
        click(R.id.btnSubmit);
        until(() -> activity() instanceof Order);
    }
}
