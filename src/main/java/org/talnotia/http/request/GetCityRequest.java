/*
 * Asks the server which city lies at a coordinate by posting the lat/lng pair with the key from
 * Request; unlike the geo requests, it carries no client, OS or provider fields.
 */
package org.talnotia.http.request;

import com.google.gson.JsonObject;

public class GetCityRequest extends Request{

    private double _lat;
    private double _lng;

    public GetCityRequest(double lat, double lng){
        _lat = lat;
        _lng = lng;
    }

    @Override
    JsonObject getJson() {
        JsonObject o = super.getJson();
        o.addProperty("lat", _lat);
        o.addProperty("lng", _lng);

        return o;
    }

    @Override
    String getEndpoint() {
        return "/api/public/getCity";
    }

}
