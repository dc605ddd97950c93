package org.talnotia.android.interfaces;

import org.talnotia.android.holder.OrderHolder;

/**
 * onResume receives both the old and the new order state.
 */
public interface OnOrder {
	void onStatus(OrderHolder orderHolder);
	void onCancel();
	void onResume(OrderHolder oldOrderHolder, OrderHolder newOrderHolder);
	void onCreate(String city, long idOrder);
    void onRepeat(String city, long idOrder);
}
