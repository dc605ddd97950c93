/*
 * Stores references to Android widgets through setters and hands back the same references through
 * getters, with no logic in between. There are separate text slots for a title, addresses and a
 * date, for credits and rebate, and for three prices. Single general-purpose slots follow for an
 * image, text, rating bar, check box, radio button and any View. Each slot stays null until its
 * setter is called, so callers fill the slots their layout has and read only those.
 */
package org.talnotia.android.holder;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

public class ViewHolder
{
    /**
     * Four text slots: a title, two address lines and a date.
     */
    private TextView _textTitle;
    private TextView _textAddress;
    private TextView _textAddressSecond;
    private TextView _textDate;

    private TextView _textCredits;
    private TextView _textRebate;

    /**
     * Three separate price slots; nothing here ties them to each other or to _textCredits.
     */
    private TextView _textPrice;
    private TextView _textBoardingPrice;
    private TextView _textGroupPrice;

    private ImageView _imageView;
    private TextView _textView;
    private RatingBar _ratingBar;
    private CheckBox _checkBox;
    private RadioButton _radioButton;
    /**
     * Typed only as View, so a caller must cast it to use widget-specific methods.
     */
    private View _view;

    /**
     * Each setter overwrites the earlier reference, and passing null clears the slot.
     */
    public void setCheckBox(CheckBox checkBox) {
        _checkBox = checkBox;
    }

    public void setImageView(ImageView imageView) {
        _imageView = imageView;
    }

    public void setRadioButton(RadioButton radioButton) {
        _radioButton = radioButton;
    }

    public void setRatingBar(RatingBar ratingBar) {
        _ratingBar = ratingBar;
    }

    public void setTextAddress(TextView textAddress) {
        _textAddress = textAddress;
    }

    public void setTextAddressSecond(TextView textAddressSecond) {
        _textAddressSecond = textAddressSecond;
    }

    public void setTextBoardingPrice(TextView textBoardingPrice) {
        _textBoardingPrice = textBoardingPrice;
    }

    public void setTextCredits(TextView textCredits) {
        _textCredits = textCredits;
    }

    public void setTextDate(TextView textDate) {
        _textDate = textDate;
    }

    public void setTextGroupPrice(TextView textGroupPrice) {
        _textGroupPrice = textGroupPrice;
    }

    public void setTextPrice(TextView textPrice) {
        _textPrice = textPrice;
    }

    public void setTextRebate(TextView textRebate) {
        _textRebate = textRebate;
    }

    public void setTextTitle(TextView textTitle) {
        _textTitle = textTitle;
    }

    public void setTextView(TextView textView) {
        _textView = textView;
    }

    public void setView(View view) {
        _view = view;
    }

    /**
     * Getters return the stored reference unchanged, or null for a slot that was never set.
     */
    public TextView getTextAddress() {
        return _textAddress;
    }

    public TextView getTextAddressSecond() {
        return _textAddressSecond;
    }

    public TextView getTextDate() {
        return _textDate;
    }

    public TextView getTextTitle() {
        return _textTitle;
    }

    public TextView getTextBoardingPrice() {
        return _textBoardingPrice;
    }

    public TextView getTextGroupPrice() {
        return _textGroupPrice;
    }

    public TextView getTextPrice() {
        return _textPrice;
    }

    public TextView getTextCredits() {
        return _textCredits;
    }

    public TextView getTextRebate() {
        return _textRebate;
    }

    public ImageView getImageView() {
        return _imageView;
    }

    public TextView getTextView() {
        return _textView;
    }

    public RatingBar getRatingBar() {
        return _ratingBar;
    }

    public CheckBox getCheckBox() {
        return _checkBox;
    }

    public RadioButton getRadioButton() {
        return _radioButton;
    }

    public View getView() {
        return _view;
    }
}
