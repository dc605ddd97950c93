/*
 * Mutable driver record combining identity, car details, arrival timing, position and status
 * flags, passed between Android components as a Parcelable. writeToParcel and the Parcel
 * constructor share one fixed sequence of seventeen values, with the car type nested as its own
 * Parcelable. Any added field must be written and read at the same position in both methods.
 */
package org.talnotia.android.holder;

import android.os.Parcel;

public class DriverHolder implements android.os.Parcelable {
	private int _id = -1;
	private String _deviceId = "";
	private String _name = "";
	private String _phone = "";
	private String _carNumber = "";
	private String _carModel = "";
	private String _carColor = "";
	private int _year = 0;
	private CarTypeHolder _carType;
	/**
	 * Defaults to 4 until setPassengersCount overrides it.
	 */
	private int _passengersCount = 4;
	/**
	 * This field and the target arrive time both start at -1, which differs from any zero a setter
	 * might store.
	 */
	private int _timeToArrive = -1;
	/**
	 * Stored as a long, unlike the int time to arrive, and written with writeLong, so the Parcel
	 * constructor must read it with readLong.
	 */
	private long _targetArriveTime = -1;
	private double _lat = 0.0;
	private double _lng = 0.0;
	private double _distance = 0.0;
	private boolean _online = false;
	private boolean _isFree = false;

	public void setCarColor(String carColor) {
		_carColor = carColor;
	}

	public void setCarModel(String carModel) {
		_carModel = carModel;
	}

	public void setCarNumber(String carNumber) {
		_carNumber = carNumber;
	}

	public void setCarType(CarTypeHolder carType) {
		_carType = carType;
	}

	public void setDeviceId(String deviceId) {
		_deviceId = deviceId;
	}

	public void setDistance(double distance) {
		_distance = distance;
	}

	public void setFree(boolean free) {
		_isFree = free;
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

	public void setName(String name) {
		_name = name;
	}

	public void setOnline(boolean online) {
		_online = online;
	}

	public void setPassengersCount(int passengersCount) {
		_passengersCount = passengersCount;
	}

	public void setPhone(String phone) {
		_phone = phone;
	}

	public void setTargetArriveTime(long targetArriveTime) {
		_targetArriveTime = targetArriveTime;
	}

	public void setTimeToArrive(int timeToArrive) {
		_timeToArrive = timeToArrive;
	}

	public void setYear(int year) {
		_year = year;
	}

	/**
	 * Leaves every field at its declared default: empty strings, id -1, 4 passengers, position 0,0
	 * and both flags false; the car type stays null.
	 */
	public DriverHolder() {
	}

	/* getters */
	public int getId() {
		return _id;
	}

	public String getDeviceId() {
		return _deviceId;
	}

	public String getName() {
		return _name;
	}

	public String getPhone() {
		return _phone;
	}

	public String getCarNumber() {
		return _carNumber;
	}

	public String getCarModel() {
		return _carModel;
	}

	public String getCarColor() {
		return _carColor;
	}

	public int getYear() {
		return _year;
	}

	public CarTypeHolder getCarType() {
		return _carType;
	}

	public int getPassengersCount() {
		return _passengersCount;
	}

	public int getTimeToArrive() {
		return _timeToArrive;
	}

	public long getTargetArriveTime() {
		return _targetArriveTime;
	}

	public double getLat() {
		return _lat;
	}

	public double getLng() {
		return _lng;
	}

	public double getDistance() {
		return _distance;
	}

	public boolean isOnline() {
		return _online;
	}

	public boolean isFree() {
		return _isFree;
	}

	/* Parcelable */

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(_id);
		dest.writeString(_deviceId);
		dest.writeString(_name);
		dest.writeString(_phone);
		dest.writeString(_carNumber);
		dest.writeString(_carModel);
		dest.writeString(_carColor);
		dest.writeInt(_year);
		// Nests the car type's own parcel, so the reader needs a class loader that can load
		// CarTypeHolder.
		dest.writeParcelable(_carType, flags);
		dest.writeInt(_passengersCount);
		dest.writeInt(_timeToArrive);
		dest.writeLong(_targetArriveTime);
		dest.writeDouble(_lat);
		dest.writeDouble(_lng);
		dest.writeDouble(_distance);
		dest.writeByte((byte) (_online ? 0x01 : 0x00));
		dest.writeByte((byte) (_isFree ? 0x01 : 0x00));
	}

	protected DriverHolder(Parcel in) {
		_id = in.readInt();
		_deviceId = in.readString();
		_name = in.readString();
		_phone = in.readString();
		_carNumber = in.readString();
		_carModel = in.readString();
		_carColor = in.readString();
		_year = in.readInt();
		// The CarTypeHolder class loader lets the nested object be rebuilt; its place between year
		// and passengers count must match writeToParcel.
		_carType = in.readParcelable(CarTypeHolder.class.getClassLoader());
		_passengersCount = in.readInt();
		_timeToArrive = in.readInt();
		_targetArriveTime = in.readLong();
		_lat = in.readDouble();
		_lng = in.readDouble();
		_distance = in.readDouble();
		// Each flag arrives as one byte, and any non-zero value reads as true.
		_online = in.readByte() != 0x00;
		_isFree = in.readByte() != 0x00;
	}

	/**
	 * Android uses this creator to rebuild drivers and arrays of drivers from a Parcel.
	 */
	public static final Creator<DriverHolder> CREATOR = new Creator<DriverHolder>() {
		@Override
		public DriverHolder createFromParcel(Parcel in) {
			return new DriverHolder(in);
		}

		@Override
		public DriverHolder[] newArray(int size) {
			return new DriverHolder[size];
		}
	};
}
