/*
 * Callback that passes a list position and a coupon id to its implementer.
 */
package org.talnotia.android.interfaces;

public interface OnCouponDeleteClick {
	void onClick(int position, int idCoupon);
}
