// Stand-in for Firebase Cloud Messaging's client, which needs Play services and a Firebase project.
// It keeps the device's push token and topic subscriptions in memory: getToken makes a token when
// there is none, deleteToken drops it with its subscriptions, so the next getToken gives a new one.
package stubs.gms;

import android.app.Application;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(FirebaseMessaging.class)
public class ShadowFirebaseMessaging {

    private static Application _app;
    private static FirebaseMessaging _instance;
    private static final Set<String> _topics = Collections.synchronizedSet(new TreeSet<>());
    private static String _token;

    @Implementation
    protected static synchronized FirebaseMessaging getInstance() {
        device();
        if (_instance == null) {
            _instance = Shadow.newInstanceOf(FirebaseMessaging.class);
        }
        return _instance;
    }

    @Implementation
    protected Task<Void> subscribeToTopic(String topic) {
        getTopics().add(topic);
        return Tasks.forResult(null);
    }

    @Implementation
    protected Task<Void> unsubscribeFromTopic(String topic) {
        getTopics().remove(topic);
        return Tasks.forResult(null);
    }

    @Implementation
    protected Task<String> getToken() {
        synchronized (ShadowFirebaseMessaging.class) {
            device();
            if (_token == null) {
                _token = UUID.randomUUID().toString();
            }
            return Tasks.forResult(_token);
        }
    }

    @Implementation
    protected Task<Void> deleteToken() {
        synchronized (ShadowFirebaseMessaging.class) {
            getTopics().clear();
            _token = null;
        }
        return Tasks.forResult(null);
    }

    /** The topics this device is subscribed to. */
    public static synchronized Set<String> getTopics() {
        device();
        return _topics;
    }

    /** The device's current token, or null when none was made since the last delete. */
    public static synchronized String getCurrentToken() {
        device();
        return _token;
    }

    /** A new test has a new application, and so a new device. */
    private static synchronized void device() {
        if (_app != RuntimeEnvironment.getApplication()) {
            _app = RuntimeEnvironment.getApplication();
            _instance = null;
            _topics.clear();
            _token = null;
        }
    }
}
