/*
 * Mutable coupon record with a code, price limit, expiry, active flag and available and used
 * counters. Setters store values unchecked, and no check relates the two counters.
 */
package org.talnotia.android.holder;

import com.prilevel.androidtools.holder.DateTimeHolder;

public class CouponHolder {
	private int _id = -1;
	private String _code = "";
	private double _priceLimit = 0.0;
	/**
	 * Starts as a fresh DateTimeHolder, so getExpireAt returns an object unless setExpireAt(null)
	 * is called.
	 */
	private DateTimeHolder _expireAt = new DateTimeHolder();
	/**
	 * A new coupon starts inactive, with zero counts and id -1.
	 */
	private boolean _active = false;
	private int _availableCount = 0;
	private int _usedCount = 0;

	/* setters*/
	public void setActive(boolean active) {
		_active = active;
	}

	public void setAvailableCount(int availableCount) {
		_availableCount = availableCount;
	}

	public void setCode(String code) {
		_code = code;
	}

	public void setExpireAt(DateTimeHolder expireAt) {
		_expireAt = expireAt;
	}

	public void setId(int id) {
		_id = id;
	}

	public void setPriceLimit(double priceLimit) {
		_priceLimit = priceLimit;
	}

	public void setUsedCount(int usedCount) {
		_usedCount = usedCount;
	}

	/* getters */
	public int getId() {
		return _id;
	}

	public String getCode() {
		return _code;
	}

	public double getPriceLimit() {
		return _priceLimit;
	}

	public DateTimeHolder getExpireAt() {
		return _expireAt;
	}

	public boolean isActive() {
		return _active;
	}

	public int getAvailableCount() {
		return _availableCount;
	}

	public int getUsedCount() {
		return _usedCount;
	}

}
