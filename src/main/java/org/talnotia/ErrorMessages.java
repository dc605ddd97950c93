package org.talnotia;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import org.talnotia.android.holder.ClientHolder;

/**
 * Shows error and info messages of the dispatch server and the HTTP API as toasts on the main
 * thread, so they may be called from any thread.
 */
public final class ErrorMessages {

    public static void showErrorMessage(Context context, ClientHolder client) {
        showErrorMessage(context, client.getResult());
    }

    /**
     * Codes without a message of their own show the message of code 1.
     */
    public static void showErrorMessage(Context context, int code) {
        int messageId;
        switch (code) {
            case 2: messageId = R.string.error_code_2; break;
            case 3: messageId = R.string.error_code_3; break;
            case 4: messageId = R.string.error_code_4; break;
            case 5: messageId = R.string.error_code_5; break;
            case 6: messageId = R.string.error_code_6; break;
            case 11: messageId = R.string.error_code_11; break;
            case 20: messageId = R.string.error_code_20; break;
            default: messageId = R.string.error_code_1;
        }
        showErrorMessage(context, context.getString(messageId));
    }

    public static void showErrorMessage(final Context context, final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
