/*
 * Handles the order-history reply: after a zero status, it builds the history list with the shared
 * builder and sends it with an answered notice keyed by this class's name.
 */
package org.talnotia.protocol;

import android.content.Context;

import com.google.gson.JsonObject;

import org.talnotia.android.TCPClient;

public class OrdersHistoryProtocol extends MainProtocol
{
    OrdersHistoryProtocol()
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

        _interfaces.notifyOnAnswered(OrdersHistoryProtocol.class.getSimpleName(), getOrdersHistoryList());

        return 0;
    }
}
