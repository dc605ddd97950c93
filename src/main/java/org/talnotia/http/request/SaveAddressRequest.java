/*
 * Posts an address picked on the map to the save-address endpoint. It sends the coordinates and
 * the province, street and house next to GeoRequest's fixed fields, and reads the holder only when
 * the body is built.
 */
package org.talnotia.http.request;

import com.google.gson.JsonObject;

import org.talnotia.android.holder.AddressFromMapHolder;

public class SaveAddressRequest extends GeoRequest{

    private AddressFromMapHolder _address;

    public SaveAddressRequest(AddressFromMapHolder address){
        _address = address;
    }

    @Override
    JsonObject getJson() {
        JsonObject o = super.getJson();
        o.addProperty("lat", _address.getLat());
        o.addProperty("lng", _address.getLng());
        o.addProperty("province", _address.getProvince());
        o.addProperty("street", _address.getStreet());
        o.addProperty("house", _address.getHouse());

        return o;
    }

    @Override
    String getEndpoint() {
        return "/api/public/saveAddress";
    }

}
