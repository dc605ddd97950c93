/*
 * Holds a user's profile, counters, credit balance, subscription flag and optional payment card as
 * mutable fields with plain setters and getters. Both constructors stamp the creation moment,
 * which nothing can change afterwards.
 */
package org.talnotia.android.holder;

import com.fenlalio.mobilepaymentssdk.holder.PaymentCardHolder;

public class UserInfoHolder {

    /**
     * Defaults before any setter runs: id and both times are -1, names and email are empty
     * strings, orders and credits are zero, and there is no card.
     */
    private int _id = -1;
    private String _name = "";
    private String _surname = "";
    private String _email = "";
    private long _registrationTime = -1L;
    private long _lastLoginTime = -1L;
    private int _ordersCount = 0;
    private double _credits = 0.0d;
    private PaymentCardHolder _card = null;
    private boolean _isSubscribed = false;
    /**
     * Wall-clock milliseconds from System.currentTimeMillis at construction. It is final, so it
     * records when this object was made, not the registration time.
     */
    private final long _createdAt;

    public void setCard(PaymentCardHolder card) {
        _card = card;
    }

    public void setCredits(double credits) {
        _credits = credits;
    }

    public void setEmail(String email) {
        _email = email;
    }

    public void setId(int id) {
        _id = id;
    }

    public void setLastLoginTime(long loginTime) {
        _lastLoginTime = loginTime;
    }

    public void setName(String name) {
        _name = name;
    }

    public void setOrdersCount(int ordersCount) {
        _ordersCount = ordersCount;
    }

    public void setRegistrationTime(long registrationTime) {
        _registrationTime = registrationTime;
    }

    public void setSubscribed(boolean is) {
        _isSubscribed = is;
    }

    public void setSurname(String surname) {
        _surname = surname;
    }

    public UserInfoHolder() {
        _createdAt = System.currentTimeMillis();
    }

    /**
     * Also stamps _createdAt; the id is the only field it sets beyond the defaults.
     */
    public UserInfoHolder(int id) {
        _createdAt = System.currentTimeMillis();
        _id = id;
    }

    public int getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    public String getSurname() {
        return _surname;
    }

    public String getEmail() {
        return _email;
    }

    public long getRegistrationTime() {
        return _registrationTime;
    }

    public long getLastLoginTime() {
        return _lastLoginTime;
    }

    public int getOrdersCount() {
        return _ordersCount;
    }

    public double getCredits() {
        return _credits;
    }

    /**
     * Null until setCard is called.
     */
    public PaymentCardHolder getCard() {
         return _card;
    }

    public boolean isSubscribed() {
        return _isSubscribed;
    }

    public long getCreatedAt() {
        return _createdAt;
    }
}
