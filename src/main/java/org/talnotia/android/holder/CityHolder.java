/*
 * Mutable city record (id, title, phone, coordinates, active flag) that can be passed between
 * Android components as a Parcelable. Every public constructor first reads its coordinates from
 * two dimension resources through Functions, so a city with no coordinates of its own still has
 * those values. The Parcel constructor instead restores all six fields in the order writeToParcel
 * writes them.
 */
package org.talnotia.android.holder;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import org.talnotia.R;
import org.talnotia.android.Functions;

@SuppressWarnings("Unused")
public class CityHolder implements android.os.Parcelable {
	/**
	 * Stays -1 until setId or the id constructor assigns it.
	 */
	private int _id = -1;
	private String _title = "";
	private String _phone = "";
	private double _lat;
	private double _lng;
	private boolean _isActive = true;

	public void setActive(boolean active) {
		_isActive = active;
	}

	public void setId(int id) {
		_id = id;
	}

	public void setLat(double lat) {
		_lat = lat;
	}

	public void setLng(double lng) {
		_lng = lng;
	}

	public void setPhone(String phone) {
		_phone = phone;
	}

	public void setTitle(String title) {
		_title = title;
	}

	/* constructors */
	public CityHolder(Context context) {
		// The resource floats are widened to double; setLat and setLng later overwrite these
		// defaults.
		_lat = Functions.getInstance().getResourceFloat(context, R.dimen.country_lat);
		_lng = Functions.getInstance().getResourceFloat(context, R.dimen.country_lng);
	}

	public CityHolder(Context context, int id) {
		this(context);
		_id = id;
	}

	public CityHolder(Context context, String title) {
		this(context);
		_title = title;
	}

	/* getters */
	public int getId() {
		return _id;
	}

	public String getTitle() {
		return _title;
	}

	public String getPhone() {
		return _phone;
	}

	public double getLat() {
		return _lat;
	}

	public double getLng() {
		return _lng;
	}

	public boolean isActive() {
		return _isActive;
	}

	@Override
	public String toString() {
		return _title;
	}

	/* Parcelable */

	protected CityHolder(Parcel in) {
		// Reads must keep the order and types of writeToParcel; swapping two lines would misassign
		// every field after them.
		_id = in.readInt();
		_title = in.readString();
		_phone = in.readString();
		_lat = in.readDouble();
		_lng = in.readDouble();
		_isActive = in.readByte() != 0x00;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(_id);
		dest.writeString(_title);
		dest.writeString(_phone);
		dest.writeDouble(_lat);
		dest.writeDouble(_lng);
		// The flag is written as one byte, 1 or 0, and the Parcel constructor reads any non-zero
		// byte as true.
		dest.writeByte((byte) (_isActive ? 0x01 : 0x00));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<CityHolder> CREATOR = new Parcelable.Creator<CityHolder>() {
		@Override
		public CityHolder createFromParcel(Parcel in) {
			return new CityHolder(in);
		}

		@Override
		public CityHolder[] newArray(int size) {
			return new CityHolder[size];
		}
	};
}
