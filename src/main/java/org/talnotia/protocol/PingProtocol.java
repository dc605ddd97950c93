/*
 * Handles a ping reply: it only parses the status and returns it, returning 0 on success, and
 * calls no callbacks.
 */
package org.talnotia.protocol;

import android.content.Context;

import com.google.gson.JsonObject;

import org.talnotia.android.TCPClient;

public class PingProtocol extends MainProtocol
{
    PingProtocol()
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

        return 0;
    }
}
