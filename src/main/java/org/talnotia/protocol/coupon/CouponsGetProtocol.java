/*
 * Handles a coupon-list reply the same way as the add reply: base handling first, then the parsed
 * coupons go to the listener.
 */
package org.talnotia.protocol.coupon;

import android.content.Context;

import com.google.gson.JsonObject;

import org.talnotia.android.TCPClient;

public class CouponsGetProtocol extends CouponMainProtocol {
    @Override
    public synchronized int formatAnswer(Context context, JsonObject jsonObject, TCPClient.SocketClientInterfaces interfaces) {
        super.formatAnswer(context, jsonObject, interfaces);
        // A nonzero code from the base handling is returned as is, and the listener is not
        // notified.
        if (_answer != 0) {
            return _answer;
        }

        _interfaces.notifyOnAnswered(getClass().getSimpleName(), formatCoupons());
        return 0;
    }
}
