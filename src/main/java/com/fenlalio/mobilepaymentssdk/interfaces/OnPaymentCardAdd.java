/*
 * Callbacks for adding a card: launch an activity for a result, signal start, report an error
 * status, or deliver the confirmed card.
 */
package com.fenlalio.mobilepaymentssdk.interfaces;

import android.content.Intent;

import com.fenlalio.mobilepaymentssdk.holder.PaymentCardHolder;

public interface OnPaymentCardAdd {
    void onStartActivityForResult(Intent intent, int requestCode);

    void onError(int statusCode);

    void onStarted();

    void onConfirmed(PaymentCardHolder card);
}
