// Stand-in for Google Play services' SMS Retriever, which needs Play services on the device.
// startSmsRetriever completes at once; deliver hands one SMS to the app the way the device does,
// as the SMS_RETRIEVED_ACTION broadcast, once for each start.
package stubs.gms;

import android.app.Application;
import android.content.Intent;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.google.android.gms.internal.auth-api-phone.zzab")
public class ShadowSmsRetrieverClient {

    /** The application that started the retriever; a new test has a new one. */
    private static Application _waiting;

    @Implementation
    protected Task<Void> startSmsRetriever() {
        _waiting = RuntimeEnvironment.getApplication();
        return Tasks.forResult(null);
    }

    /**
     * Sends the message as the retriever's broadcast if the retriever was started and has not
     * delivered since; returns whether it was sent.
     */
    public static boolean deliver(String message) {
        Application app = RuntimeEnvironment.getApplication();
        if (_waiting != app) {
            return false;
        }
        _waiting = null;
        Intent intent = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .setPackage(app.getPackageName())
                .putExtra(SmsRetriever.EXTRA_STATUS, Status.RESULT_SUCCESS)
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message);
        app.sendBroadcast(intent);
        return true;
    }
}
