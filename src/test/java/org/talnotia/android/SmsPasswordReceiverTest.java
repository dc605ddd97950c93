/*
 * Feeds SmsPasswordReceiver a successful SMS Retriever broadcast and checks that the callback it
 * was built with receives 4821, without the text before it or the line after it.
 */
package org.talnotia.android;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmsPasswordReceiverTest {

    @Test
    public void takesThePasswordOutOfARetrievedSms() {
        String[] received = new String[1];
        Intent intent = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "<#> Your password: 4821\nFA+9qCX9VSu");

        // onReceive is called directly with the application context; the one-element array lets
        // the lambda keep the password it is handed.
        new SmsPasswordReceiver(password -> received[0] = password).onReceive(RuntimeEnvironment.getApplication(), intent);

        assertEquals("4821", received[0]);
    }
}
