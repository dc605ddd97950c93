/*
 * Holds a street address as four strings and turns it into display text and Parcel form. The
 * default constructor and every setter keep each field non-null by storing an empty string in
 * place of null. getAddressFull relies on this when it calls length().
 */
package org.talnotia.android.holder;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class AddressHolder implements Parcelable {
    private String _province;
    private String _street;
    private String _house;
    private String _apartment;

    public AddressHolder () {
        _province = "";
        _street = "";
        _house = "";
        _apartment = "";
    }
    protected AddressHolder (Parcel in) {
        _province = in.readString();
        _street = in.readString();
        _house = in.readString();
        _apartment = in.readString();
    }
    public static final Creator<AddressHolder> CREATOR = new Creator<AddressHolder>() {
        @Override
        public AddressHolder createFromParcel(Parcel in) {
            return new AddressHolder(in);
        }
        @Override
        public AddressHolder[] newArray(int size) {
            return new AddressHolder[size];
        }
    };
    public String getProvince () {
        return _province;
    }
    public String getStreet () {
        return _street;
    }
    public String getHouse() {
        return _house;
    }
    public String getApartment () {
        return _apartment;
    }
    public void setProvince(String value) {
        _province = value == null ? "" : value;
    }
    public void setStreet(String value) {
        _street = value == null ? "" : value;
    }
    public void setHouse(String value) {
        _house = value == null ? "" : value;
    }
    public void setApartment(String value) {
        _apartment = value == null ? "" : value;
    }
    /**
     * Joins street and house with one space; e.g. "Main" and "5" give "Main 5".
     */
    public String getAddress() {
        return _street + " " + _house;
    }
    /**
     * Adds "-apartment" and ", province" only when they are non-empty; e.g. "Main", "5", "12" and
     * "North" give "Main 5-12, North".
     */
    public String getAddressFull() {
        return _street + " " +
                _house +
                (_apartment.length() > 0  ? "-" + _apartment : "") +
                (_province.length() >0 ? ", " + _province : "");
    }
    /**
     * Needs both a street and a house; apartment and province may be empty.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(_street) && !TextUtils.isEmpty(_house);
    }

    public int describeContents() {
        return 0;
    }
    /**
     * The field order here must match the Parcel constructor. These fields also come first for
     * AddressFromMapHolder, which writes its own fields after them.
     */
    public void writeToParcel (Parcel dest, int flags) {
        dest.writeString(_province);
        dest.writeString(_street);
        dest.writeString(_house);
        dest.writeString(_apartment);
    }
}
