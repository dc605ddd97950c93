/*
 * Holds one car type for a city: an id, three titles by language, four prices, and active, checked
 * and non-taxi flags. Setters return this so calls can be chained. The full constructor fills the
 * id, city and prices, while titles and flags keep their defaults. getTitle and setTitle choose
 * the title field from a language code, and writeToParcel stores all twelve fields in the order
 * the Parcel constructor reads them.
 */
package org.talnotia.android.holder;

import android.os.Parcel;
import android.os.Parcelable;

public class CarTypeHolder implements Parcelable {
    /**
     * -1 in the id or city id and zero prices stand until values are set.
     */
    private int _id = -1;
    private int _cityId = -1;
    private String _titleLT = "";
    private String _titleEN = "";
    private String _titleRU = "";
    private double _boardingPrice = 0;
    private double _price = 0;
    private double _groupPrice = 0;
    private double _minTripPrice = 0;
    private boolean _isNonTaxi = false;
    private boolean _isActive = false;
    private boolean _isChecked = false;


    /**
     * Each setter returns this, so a caller can write new
     * CarTypeHolder(id).setActive(true).setChecked(true).
     */
    public CarTypeHolder setActive(boolean value) {
        _isActive = value;

        return this;
    }
    public CarTypeHolder setBoardingPrice(double value) {
        _boardingPrice = value;

        return this;
    }
    public CarTypeHolder setChecked(boolean value) {
        _isChecked = value;

        return this;
    }
    public CarTypeHolder setCityId(int value) {
        _cityId = value;

        return this;
    }
    public CarTypeHolder setGroupPrice(double value) {
        _groupPrice = value;

        return this;
    }
    public CarTypeHolder setId(int value) {
        _id = value;

        return this;
    }
    public CarTypeHolder setMinTripPrice(double value) {
        _minTripPrice = value;

        return this;
    }
    public CarTypeHolder setNonTaxi(boolean value) {
        _isNonTaxi = value;

        return this;
    }
    public CarTypeHolder setPrice(double value) {
        _price = value;

        return this;
    }
    public CarTypeHolder setTitleEN(String value) {
        _titleEN = value;

        return this;
    }
    public CarTypeHolder setTitleLT(String value) {
        _titleLT = value;

        return this;
    }
    public CarTypeHolder setTitleRU(String value) {
        _titleRU = value;

        return this;
    }

    public CarTypeHolder() {

    }
    /**
     * Only the id is set, so titles stay empty and the type is inactive and unchecked.
     */
    public CarTypeHolder(int id) {
        _id = id;
    }

    /**
     * Titles stay empty and all three flags stay false; set them with the chained setters.
     */
    public CarTypeHolder(int id, int cityId, double boardingPrice, double price, double groupPrice, double minTripPrice) {
        _id = id;
        _cityId = cityId;
        _boardingPrice = boardingPrice;
        _price = price;
        _groupPrice = groupPrice;
        _minTripPrice = minTripPrice;
    }
    /**
     * Reads int, int, three strings, four doubles and three bytes, matching writeToParcel; a byte
     * other than zero means true.
     */
    protected CarTypeHolder(Parcel in) {
        _id = in.readInt();
        _cityId = in.readInt();
        _titleLT = in.readString();
        _titleEN = in.readString();
        _titleRU = in.readString();
        _boardingPrice = in.readDouble();
        _price = in.readDouble();
        _groupPrice = in.readDouble();
        _minTripPrice = in.readDouble();
        _isNonTaxi = in.readByte() != 0;
        _isActive = in.readByte() != 0;
        _isChecked = in.readByte() != 0;
    }

    public static final Creator<CarTypeHolder> CREATOR = new Creator<CarTypeHolder>() {
        @Override
        public CarTypeHolder createFromParcel(Parcel in) {
            return new CarTypeHolder(in);
        }
        @Override
        public CarTypeHolder[] newArray(int size) {
            return new CarTypeHolder[size];
        }
    };
    public int getId() {
        return _id;
    }
    public int getCityId () {
        return _cityId;
    }
    public String getTitleLT () {
        return _titleLT;
    }
    public String getTitleEN () {
        return _titleEN;
    }
    public String getTitleRU () {
        return _titleRU;
    }
    public double getBoardingPrice() {
        return _boardingPrice;
    }
    public double getPrice() {
        return _price;
    }
    public double getGroupPrice() {
        return _groupPrice;
    }
    public double getMinTripPrice() {
        return _minTripPrice;
    }
    public boolean isNonTaxi() {
        return _isNonTaxi;
    }
    public boolean isActive() {
        return _isActive;
    }
    public boolean isChecked() {
        return _isChecked;
    }

    /**
     * Only "lt" and "ru" choose their own title; any other code, such as "de" or "en", returns the
     * English one. A null code throws NullPointerException from the string switch.
     */
    public String getTitle(String language) {
        switch (language) {
            case "lt":
                return _titleLT;
            case "ru":
                return _titleRU;
            default:
                return _titleEN;
        }
    }
    /**
     * Uses the same language rule as getTitle, so a value set for "de" overwrites the English
     * title.
     */
    public void setTitle(String value, String language) {
        switch (language) {
            case "lt":
                _titleLT = value;
                break;
            case "ru":
                _titleRU = value;
                break;
            default:
                _titleEN = value;
                break;
        }
    }

    public int describeContents() {
        return 0;
    }
    public void writeToParcel (Parcel dest, int flags) {
        dest.writeInt(_id);
        dest.writeInt(_cityId);
        dest.writeString(_titleLT);
        dest.writeString(_titleEN);
        dest.writeString(_titleRU);
        dest.writeDouble(_boardingPrice);
        dest.writeDouble(_price);
        dest.writeDouble(_groupPrice);
        dest.writeDouble(_minTripPrice);
        // Each boolean goes out as one byte, 1 for true and 0 for false.
        dest.writeByte((byte) (_isNonTaxi ? 1 : 0));
        dest.writeByte((byte) (_isActive ? 1 : 0));
        dest.writeByte((byte) (_isChecked ? 1 : 0));
    }
}
