/*
 * Base for geo-service requests: it adds fixed client type, OS and provider fields to Request's
 * body and leaves the endpoint to each subclass.
 */
package org.talnotia.http.request;

import com.google.gson.JsonObject;

abstract class GeoRequest extends Request {

    @Override
    JsonObject getJson() {
        JsonObject o = super.getJson();
        o.addProperty("clientType", "client");
        o.addProperty("clientOS", "android");
        o.addProperty("provider", "AUTO");

        return o;
    }

    abstract String getEndpoint();
}
