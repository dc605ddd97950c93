/*
 * Handles an order-cancel reply: after a zero status, it calls the order callback's onCancel if
 * one is registered; the reply payload itself is not read.
 */
package org.talnotia.protocol;

import android.content.Context;

import com.google.gson.JsonObject;

import org.talnotia.android.TCPClient;

public class OrderCancelProtocol extends MainProtocol
{
    OrderCancelProtocol()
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
            _interfaces.getOnOrder().onCancel();
        }

        return 0;
    }
}
