/*
 * Handles the error answer by running only the base handling and returning its result code. It
 * writes nothing and notifies no listener.
 */
package org.talnotia.protocol;

import android.content.Context;

import com.google.gson.JsonObject;

import org.talnotia.android.TCPClient;

public class ErrorProtocol extends MainProtocol {

    ErrorProtocol(){

    }

    @Override
    public synchronized int formatAnswer(Context context, JsonObject jsonObject, TCPClient.SocketClientInterfaces interfaces) {
        super.formatAnswer(context, jsonObject, interfaces);

        return _answer;
    }

}
