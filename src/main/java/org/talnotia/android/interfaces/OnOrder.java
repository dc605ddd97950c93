package org.talnotia.android.interfaces;

import org.talnotia.android.holder.OrderHolder;

/**
 * onResume receives both the current and the prior order.
 */
public interface OnOrder {
	void onStatus(OrderHolder orderHolder);
	void onCancel();
	void onResume(OrderHolder orderCurrent, OrderHolder orderPrior);
	void onCreate(String orderId, long status);
    void onRepeat(String orderId, long status);
}
