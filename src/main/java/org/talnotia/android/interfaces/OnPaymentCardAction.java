/*
 * Callback with two outcomes: a PaymentCardHolder through showResult, or an integer error code
 * through showError.
 */
package org.talnotia.android.interfaces;

import com.fenlalio.mobilepaymentssdk.holder.PaymentCardHolder;

public interface OnPaymentCardAction {
	void showResult(PaymentCardHolder paymentCardHolder);
	void showError(int errorCode);
}
