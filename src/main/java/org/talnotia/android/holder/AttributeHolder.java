/*
 * Holds an attribute's id, title and checked flag, and maps attribute ids to icon drawables.
 * writeToParcel writes the id and then the title, the same order the Parcel constructor reads
 * them.
 */
package org.talnotia.android.holder;

import android.os.Parcel;
import android.os.Parcelable;

import org.talnotia.R;

public class AttributeHolder implements Parcelable {
    private int _id = -1;
    private String _title = "";
    private boolean _isChecked = false;

    public void setChecked (boolean value) {
        _isChecked = value;
    }
    public void setId (int value) {
        _id = value;
    }
    public void setTitle (String value) {
        _title = value;
    }

    public AttributeHolder() {
    }

    public AttributeHolder(int id, String title) {
        _id = id;
        _title = title;
    }

    protected AttributeHolder (Parcel in) {
        _id = in.readInt();
        _title = in.readString();
    }

    public static final Creator<AttributeHolder> CREATOR = new Creator<AttributeHolder>() {
        @Override
        public AttributeHolder createFromParcel(Parcel in) {
            return new AttributeHolder(in);
        }
        @Override
        public AttributeHolder[] newArray(int size) {
            return new AttributeHolder[size];
        }
    };
    public int getId () {
        return _id;
    }
    public String getTitle () {
        return _title;
    }
    public boolean isChecked () {
        return _isChecked;
    }
    public int describeContents () {
        return 0;
    }
    public void writeToParcel (Parcel dest, int flags) {
        dest.writeInt(_id);
        dest.writeString(_title);
    }

    /**
     * Each case id is a single-bit value from 0x0002 to 0x0020; e.g. 0x0008 yields ic_pet. Any
     * other id, including the default -1, falls to the unknown icon.
     */
    public static int getAttributeIcon(int id) {
        switch (id) {
            case 0x0002: return R.drawable.ic_wallet_dark;
            case 0x0004: return R.drawable.ic_chair;
            case 0x0008: return R.drawable.ic_pet;
            case 0x0010: return R.drawable.ic_baggage;
            case 0x0020: return R.drawable.ic_card;
            default: return R.drawable.ic_unknown;
        }
    }
}
