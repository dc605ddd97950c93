/*
 * Mutable holder for one payment card: id, title, token, type, last digits, and expiry month and
 * year, each read and written through a plain getter and setter.
 */
package com.fenlalio.mobilepaymentssdk.holder;

public class PaymentCardHolder {
    /**
     * Until set, the id is -1, the strings are empty and the expiry month and year are 0. _id is
     * protected, so subclasses can reach it directly.
     */
    protected int _id = -1;
    private String _title = "";
    private String _token = "";
    private String _type = "";
    private String _lastDigits = "";
    private int _expireMonth = 0;
    private int _expireYear = 0;

    public void setExpireMonth(int _expireMonth) {
        this._expireMonth = _expireMonth;
    }

    public void setExpireYear(int _expireYear) {
        this._expireYear = _expireYear;
    }

    public void setId(int _id) {
        this._id = _id;
    }

    public void setLastDigits(String _lastDigits) {
        this._lastDigits = _lastDigits;
    }

    public void setTitle(String _title) {
        this._title = _title;
    }

    public void setToken(String _token) {
        this._token = _token;
    }

    public void setType(String _type) {
        this._type = _type;
    }

    public int getId() {
        return this._id;
    }

    public String getTitle() {
        return this._title;
    }

    public String getToken() {
        return this._token;
    }

    public String getType() {
        return this._type;
    }

    public String getLastDigits() {
        return this._lastDigits;
    }

    public int getExpireMonth() {
        return this._expireMonth;
    }

    public int getExpireYear() {
        return this._expireYear;
    }
}
