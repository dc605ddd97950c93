/*
 * Sends typed search input to the place-autocomplete endpoint, together with GeoRequest's fixed
 * fields, a preferred city and a fixed list of result types.
 */
package org.talnotia.http.request;

import com.prilevel.androidtools.tools.JsonBuilders;
import com.google.gson.JsonObject;

public class PlaceAutocompleteRequest extends GeoRequest {

    /**
     * The same three types go with every request; the adapter turns the String[] into a JSON array
     * of strings.
     */
    private static final String[] TYPES = new String[]{"CUSTOM", "STREET", "ESTABLISHMENT"};


    private String _preferCity;
    private String _input;

    public PlaceAutocompleteRequest(String preferCity, String input){
        _preferCity = preferCity;
        _input = input;
    }

    @Override
    JsonObject getJson() {
        JsonObject o = super.getJson();
        o.add("types", JsonBuilders.getInstance().getAdapter().toJsonTree(TYPES));
        o.addProperty("preferCity", _preferCity);
        o.addProperty("input", _input);

        return o;
    }

    @Override
    String getEndpoint() {
        return "/api/public/placeAutocomplete";
    }

}
