/*
 * Sends one of three lookup kinds to the geocode endpoint. The constructor that is used fixes
 * _type, and getJson writes that type's name plus only the fields of that kind, on top of
 * GeoRequest's fixed fields.
 */
package org.talnotia.http.request;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;

import org.talnotia.android.holder.AddressFromMapHolder;

public class GeocodeRequest extends GeoRequest {

    private String _placeId;
    private double _lat;
    private double _lng;
    private String _city;
    private String _street;
    private String _house;
    /**
     * Every constructor sets this, directly or through delegation, so the switch in getJson always
     * matches a case. Fields of the other kinds keep their defaults (null or 0.0) and are not
     * written.
     */
    private TYPE _type;

    public GeocodeRequest(String placeId){
        _type = TYPE.PLACE_ID;
        _placeId = placeId;
    }
    public GeocodeRequest(double lat, double lng){
        _type = TYPE.LAT_LNG;
        _lat = lat;
        _lng = lng;
    }
    public GeocodeRequest(LatLng latLng){
        // Delegates so that the LAT_LNG type is set in one place.
        this(latLng.latitude, latLng.longitude);
    }
    public GeocodeRequest(AddressFromMapHolder address){
        _type = TYPE.ADDRESS;
        // The address's province is sent under the "city" key.
        _city = address.getProvince();
        _street = address.getStreet();
        _house = address.getHouse();
    }

    @Override
    JsonObject getJson() {
        JsonObject o = super.getJson();
        // name() yields the constant's text, e.g. "LAT_LNG", so renaming an enum constant changes
        // the value sent to the server.
        o.addProperty("type", _type.name());
        switch (_type){
            case PLACE_ID:
                o.addProperty("placeId", _placeId);
                break;
            case LAT_LNG:
                o.addProperty("lat", _lat);
                o.addProperty("lng", _lng);
                break;
            case ADDRESS:
                o.addProperty("city", _city);
                o.addProperty("street", _street);
                o.addProperty("house", _house);
                break;
        }

        return o;
    }

    @Override
    String getEndpoint() {
        return "/api/public/geocode";
    }

    public enum TYPE{
        ADDRESS, LAT_LNG, PLACE_ID
    }
}
