/*
 * Holds a cancel reason's id, type and title, with -1 and empty strings until set, and carries
 * them through a Parcel.
 */
package org.talnotia.android.holder;

import android.os.Parcel;
import android.os.Parcelable;

public class CancelReasonHolder implements Parcelable {
    private int _id = -1;
    private String _type = "";
    private String _title = "";

    public CancelReasonHolder() {

    }
    /**
     * Reads id, type and title in the order writeToParcel writes them; changing one order without
     * the other mixes up the fields.
     */
    protected CancelReasonHolder(Parcel in) {
        _id = in.readInt();
        _type = in.readString();
        _title = in.readString();
    }

    public static final Creator<CancelReasonHolder> CREATOR = new Creator<CancelReasonHolder>() {
        @Override
        public CancelReasonHolder createFromParcel(Parcel in) {
            return new CancelReasonHolder(in);
        }

        @Override
        public CancelReasonHolder[] newArray(int size) {
            return new CancelReasonHolder[size];
        }
    };

    public int getId() {
        return _id;
    }
    public void setId (int value) {
        _id = value;
    }
    public String getType() {
        return _type;
    }
    public void setType (String value) {
        _type = value;
    }
    public String getTitle() {
        return _title;
    }
    public void setTitle (String value) {
        _title = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(_id);
        dest.writeString(_type);
        dest.writeString(_title);
    }
}
