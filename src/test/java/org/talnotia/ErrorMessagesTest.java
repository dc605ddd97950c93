/*
 * Checks that showErrorMessage, called from a background thread, still raises a toast with the
 * message for the given code. The test joins the thread, then drains the main looper so that a
 * toast posted there has been shown.
 */
package org.talnotia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ErrorMessagesTest {

    @Test
    public void showsTheCodesMessageFromABackgroundThread() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Thread thread = new Thread(() -> ErrorMessages.showErrorMessage(context, 11));
        thread.start();
        thread.join();
        // The join alone is not enough: anything posted to the main looper runs only when the
        // looper is drained here.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(context.getString(R.string.error_code_11), ShadowToast.getTextOfLatestToast());
    }
}
