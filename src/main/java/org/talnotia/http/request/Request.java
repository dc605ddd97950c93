/*
 * Common base for every HTTP call in this package: each call is a POST to an HTTPS URL built from
 * the subclass endpoint, with a JSON body from getJson. Subclasses extend the body by calling
 * super.getJson first, which adds the key field, and override getHeaders when they need headers.
 */
package org.talnotia.http.request;

import com.prilevel.androidtools.interfaces.HttpRequest;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.talnotia.android.Functions;

abstract class Request implements HttpRequest{

    @Override
    public String getUrl() {
        return Functions.getInstance().getHttpsUrl(getEndpoint());
    }
    @Override
    public METHOD getMethod() {
        return METHOD.POST;
    }
    @Override
    public Headers getHeaders() {
        Map<String, String> headers = new HashMap<>();

        // Builds an empty header set; subclasses that need headers override this method.
        return Headers.of(headers);
    }

    @Override
    public RequestBody getRequest() {
        // The body is serialized fresh from getJson on each call, so it reflects field values at
        // send time.
        return RequestBody.create(MediaType.parse("application/json"), new Gson().toJson(getJson()));
    }

    JsonObject getJson(){
        JsonObject o = new JsonObject();
        o.addProperty("key", "YOUR_API_KEY");

        return o;
    }

    abstract String getEndpoint();

}
