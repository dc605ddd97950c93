/*
 * Holds one cart line and turns it into the gateway's numbered form fields, and it can be passed
 * between screens as a Parcelable. The line amount is quantity times unit price. The currency is
 * set separately with setCurrency before the fields are posted.
 */
package com.fenlalio.mobilepaymentssdk;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import java.util.ArrayList;

/**
 * One line of a purchase: an article, its quantity and unit price.
 */
public class CartItem implements Parcelable {
    private String mArticle;
    private int mQuantity;
    private float mPrice;
    private String mCurrency = "";

    public CartItem(String article, int quantity, float price) {
        mArticle = article;
        mQuantity = quantity;
        mPrice = price;
    }

    private CartItem(Parcel in) {
        // Reads the fields in the same order that writeToParcel writes them: article, quantity,
        // then price.
        this(in.readString(), in.readInt(), in.readFloat());
    }

    public static final Creator<CartItem> CREATOR = new Creator<CartItem>() {
        @Override
        public CartItem createFromParcel(Parcel in) {
            return new CartItem(in);
        }

        @Override
        public CartItem[] newArray(int size) {
            return new CartItem[size];
        }
    };

    float getAmount() {
        return mQuantity * mPrice;
    }

    void setCurrency(String currency) {
        mCurrency = currency;
    }

    /**
     * The gateway numbers cart items from 1, so the item at index 0 posts Article_1 and so on.
     */
    ArrayList<Pair<String, String>> getCartItemToHTTPPostFormat(int index) {
        String n = String.valueOf(index + 1);
        ArrayList<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("Article_" + n, mArticle));
        params.add(new Pair<>("Quantity_" + n, String.valueOf(mQuantity)));
        // Price and amount are each rounded on their own, so for quantity 2 at 0.125 the fields
        // are Price "0.13" and Amount "0.25", not 0.26.
        params.add(new Pair<>("Price_" + n, Utils.formatAmount(mPrice)));
        params.add(new Pair<>("Currency_" + n, mCurrency));
        params.add(new Pair<>("Amount_" + n, Utils.formatAmount(getAmount())));
        return params;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mArticle);
        dest.writeInt(mQuantity);
        dest.writeFloat(mPrice);
    }
}
