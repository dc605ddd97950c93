package com.fenlalio.mobilepaymentssdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.math.BigDecimal;
import java.math.RoundingMode;

class Utils {
    // Gateway card type codes 1 to 6, in order.
    private static final String[] CARD_TYPE_NAMES = {"Mastercard", "Maestro", "Visa", "Visa Electron", "VPay", "JCB"};

    /**
     * Callable from any thread: the toast is shown on the main thread.
     */
    static void showErrorToast(final Context context, final String message) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, message, Toast.LENGTH_LONG).show());
    }

    /**
     * Two decimals with a dot whatever the locale, e.g. 0.1 gives "0.10" and 0 gives "0.00".
     */
    static String formatAmount(float amount) {
        return formatAmount(String.valueOf(amount));
    }

    static String formatAmount(String amount) {
        return new BigDecimal(amount).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * Unknown or missing codes give "Card".
     */
    static String getCardTypeName(String cardType) {
        for (int i = 0; i < CARD_TYPE_NAMES.length; i++) {
            if (String.valueOf(i + 1).equals(cardType)) {
                return CARD_TYPE_NAMES[i];
            }
        }
        return "Card";
    }

    /**
     * Colours the field's title and underline with the accent colour while it has focus.
     */
    static void addFocusChangeListener(final Context context, final TextView title, EditText edit, final View underline) {
        edit.setOnFocusChangeListener((View v, boolean hasFocus) -> {
            int color = ContextCompat.getColor(context, hasFocus ? R.color.colorAccent : R.color.line);
            title.setTextColor(color);
            underline.setBackgroundColor(color);
        });
    }
}
