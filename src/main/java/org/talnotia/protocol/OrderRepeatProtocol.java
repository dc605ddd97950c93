/*
 * Handles a repeat-order reply: it forwards the new order id and its status to onRepeat. It also
 * treats an empty id as a failure.
 */
package org.talnotia.protocol;

import android.content.Context;

import com.prilevel.androidtools.tools.JsonFunctions;
import com.google.gson.JsonObject;

import org.talnotia.android.TCPClient;

public class OrderRepeatProtocol extends MainProtocol
{
    OrderRepeatProtocol()
    {
        super();
    }

    @Override
    public synchronized int formatAnswer(Context context, JsonObject jsonObject, TCPClient.SocketClientInterfaces interfaces)
    {
        super.formatAnswer(context, jsonObject, interfaces);

        if (_answer != 0) {
            return _answer;
        }

        String orderId = JsonFunctions.getString(_jsonObject, "orderId");
        // An empty order id returns 1 even though the server status was 0, so onRepeat is not
        // called.
        if(orderId.length() == 0) {
            return 1;
        }

        if(_interfaces.getOnOrder() != null) {
            _interfaces.getOnOrder().onRepeat(orderId, JsonFunctions.getLong(_jsonObject, "orderStatus"));
        }

        return 0;
    }
}
