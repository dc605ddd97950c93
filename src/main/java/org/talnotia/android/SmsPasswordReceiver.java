package org.talnotia.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Takes the password out of the SMS that the SMS Retriever hands over and passes it on.
 */
public class SmsPasswordReceiver extends BroadcastReceiver {

    public interface OnPasswordReceived {
        void onPasswordReceived(String password);
    }

    /**
     * The SMS ends with the app's hash, whose letters, digits, + and / can hold digits too, so only
     * a group of digits standing alone is the password.
     */
    private static final Pattern PASSWORD = Pattern.compile("(?<![\\w+/])\\d+(?![\\w+/])");

    private final OnPasswordReceived _listener;

    public SmsPasswordReceiver(OnPasswordReceived listener) {
        _listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
            Status status = intent.getParcelableExtra(SmsRetriever.EXTRA_STATUS);
            // A timeout or any other status brings no message.
            if (status != null && status.getStatusCode() == CommonStatusCodes.SUCCESS) {
                String message = intent.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
                Matcher matcher = PASSWORD.matcher(message != null ? message : "");
                if (matcher.find()) {
                    _listener.onPasswordReceived(matcher.group());
                }
            }
        }
    }
}
