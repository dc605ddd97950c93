/*
 * Handles an order-creation reply: after a zero status, it passes the new order id and its status
 * to the order callback's onCreate.
 */
package org.talnotia.protocol;

import android.content.Context;

import com.prilevel.androidtools.tools.JsonFunctions;
import com.google.gson.JsonObject;

import org.talnotia.android.TCPClient;

public class OrderCreateProtocol extends MainProtocol
{
    OrderCreateProtocol()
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

        if(_interfaces.getOnOrder() != null) {
            // The order status is read as a long and passed on unchanged.
            _interfaces.getOnOrder().onCreate(JsonFunctions.getString(_jsonObject, "orderId"), JsonFunctions.getLong(_jsonObject, "orderStatus"));
        }

        return 0;
    }
}
