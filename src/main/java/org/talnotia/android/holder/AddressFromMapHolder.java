/*
 * Extends AddressHolder with a place id, city, coordinates, a comment and an establishment flag
 * for an address picked on a map. It is built empty from a Context, copied from a PlaceHolder, or
 * rebuilt from a Parcel. A value of 999.0 in either coordinate marks a location not yet set, which
 * isValidLocation checks. writeToParcel writes the base fields first and then its own, in the
 * order the Parcel constructor reads them.
 */
package org.talnotia.android.holder;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

public class AddressFromMapHolder extends AddressHolder {
    private String _placeId = null;
    private CityHolder _city;
    /**
     * 999.0 lies outside any valid latitude or longitude, so it serves as the unset value.
     */
    private double _lat = 999.0;
    private double _lng = 999.0;
    private String _comment = "";
    private boolean _isEstablishment = false;

    public void setCity (CityHolder value) {
        _city = value;
    }
    public void setEstablishment (boolean value) {
        _isEstablishment = value;
    }
    public void setLat (double value) {
        _lat = value;
    }
    public void setLng (double value) {
        _lng = value;
    }
    public void setPlaceId (String value) {
        _placeId = value;
    }

    public AddressFromMapHolder(Context context) {
        _city = new CityHolder(context);
    }
    public AddressFromMapHolder(Context context, PlaceHolder placeFrom) {
        setPlaceId(placeFrom.getId());
        setCity(new CityHolder(context, placeFrom.getAddress().getCity()));
        setProvince(placeFrom.getAddress().getCity());
        setStreet(placeFrom.getAddress().getStreet());
        setHouse(placeFrom.getAddress().getHouse());
        // An alias wins over the description; setComment turns a null description into an empty
        // string.
        setComment(placeFrom.getAlias() != null ? placeFrom.getAlias() : placeFrom.getDescription());
        setEstablishment(placeFrom.getType() == PlaceHolder.TYPE.ESTABLISHMENT);

        // Without a location the coordinates stay at 999.0, and isValidLocation returns false.
        if (placeFrom.getLocation() != null) {
            setLat(placeFrom.getLocation().getLat());
            setLng(placeFrom.getLocation().getLng());
        }
    }

    /**
     * Reads in the same order writeToParcel writes: base fields, city, lat, lng, comment, then the
     * flag byte, where any non-zero byte means true.
     */
    protected AddressFromMapHolder(Parcel in) {
        super(in);
        _city = in.readParcelable(CityHolder.class.getClassLoader());
        _lat = in.readDouble();
        _lng = in.readDouble();
        _comment = in.readString();
        _isEstablishment = in.readByte() != 0;
    }
    public static final Parcelable.Creator<AddressFromMapHolder> CREATOR = new Parcelable.Creator<AddressFromMapHolder>() {
        @Override
        public AddressFromMapHolder createFromParcel(Parcel in) {
            return new AddressFromMapHolder(in);
        }
        @Override
        public AddressFromMapHolder[] newArray(int size) {
            return new AddressFromMapHolder[size];
        }
    };
    public String getPlaceId () {
        return _placeId;
    }
    public CityHolder getCity () {
        return _city;
    }
    public double getLat() {
        return _lat;
    }
    public double getLng () {
        return _lng;
    }
    public String getComment() {
        return _comment;
    }
    public boolean isEstablishment () {
        return _isEstablishment;
    }
    public void setComment(String comment) {
        _comment = comment == null ? "" : comment;
    }
    public boolean isValidLocation() {
        return _lat != 999.0 && _lng != 999.0;
    }

    @Override
    public String toString() {
        // Uses the comment when it is non-empty, else the street, followed by a comma and the
        // city's string form; e.g. comment "Home" gives "Home, " plus the city.
        return (getComment() != null && getComment().length() > 0 ? getComment() : getStreet()) + ", " + getCity();
    }

    @Override
    public int describeContents() {
        return super.describeContents();
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(_city, flags);
        dest.writeDouble(_lat);
        dest.writeDouble(_lng);
        dest.writeString(_comment);
        dest.writeByte((byte) (_isEstablishment ? 1 : 0));
    }
}
