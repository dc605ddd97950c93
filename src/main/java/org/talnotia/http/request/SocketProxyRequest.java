/*
 * Forwards a JSON object built by the caller to the socket proxy endpoint without changes. getJson
 * returns that object in place of the base body, so the key is sent in a header instead, along
 * with language, app version, session and device id taken from the shared client state.
 */
package org.talnotia.http.request;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Headers;

import org.talnotia.android.StaticVariables;
import org.talnotia.android.holder.ClientHolder;

/**
 * Class to handle proxy requests from web to TCP
 */

public class SocketProxyRequest extends Request {

    private JsonObject _jsonObject;

    public SocketProxyRequest(JsonObject jsonObject){
        _jsonObject = jsonObject;
    }

    @Override
    public METHOD getMethod() {
        return METHOD.POST;
    }
    @Override
    public Headers getHeaders() {
        Map<String, String> headers = new HashMap<>();
        // Header values are read from the client when the request is sent, so a session stored
        // after login is used. The client and its session must already be present at that point.
        ClientHolder client = StaticVariables.getClient();

        headers.put("key", "YOUR_API_KEY");
        headers.put("language", client.getLanguage());
        headers.put("version", String.valueOf(client.getAppVersion()));
        headers.put("session", client.getSession().getSession());
        headers.put("deviceId", client.getDeviceId());

        return Headers.of(headers);
    }

    @Override
    JsonObject getJson(){
        // Returns the stored object itself, without the key field that the base getJson would add.
        return _jsonObject;
    }

    @Override
    String getEndpoint() {
        return "/api/socketProxy";
    }
}
