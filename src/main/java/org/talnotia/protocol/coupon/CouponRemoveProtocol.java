/*
 * Handles a coupon-remove reply, extending MainProtocol directly because no coupon list is read;
 * on a zero _answer it only signals completion to the listener.
 */
package org.talnotia.protocol.coupon;

import android.content.Context;

import com.google.gson.JsonObject;

import org.talnotia.android.TCPClient;
import org.talnotia.protocol.MainProtocol;

public class CouponRemoveProtocol extends MainProtocol {
    @Override
    public synchronized int formatAnswer(Context context, JsonObject jsonObject, TCPClient.SocketClientInterfaces interfaces) {
        super.formatAnswer(context, jsonObject, interfaces);
        if (_answer != 0) {
            return _answer;
        }

        // The payload is null because this reply passes on no data.
        _interfaces.notifyOnAnswered(getClass().getSimpleName(), null);
        return 0;
    }
}
