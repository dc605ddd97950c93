/*
 * Turns a map point or a typed address into an AddressFromMapHolder with the platform Geocoder,
 * using only the first match. Both public getAddress overloads return null when the geocoder finds
 * nothing or throws IOException. Otherwise they pass the match to the private overload, which
 * fills the holder and also fires a SaveAddressRequest whose answer is ignored.
 */
package org.talnotia.android.helper;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;

import com.prilevel.androidtools.network.HttpHelper;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;

import org.talnotia.android.holder.AddressFromMapHolder;
import org.talnotia.http.answer.IgnoreAnswer;
import org.talnotia.http.request.SaveAddressRequest;

public class GeocodeHelper {
    public GeocodeHelper() {
    }
    public AddressFromMapHolder getAddress(Context context, LatLng location) {
        Geocoder gcd = new Geocoder(context);
        AddressFromMapHolder address = null;

        try {
            List<Address> addresses = gcd.getFromLocation(location.latitude, location.longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                address = getAddress(context, addresses.get(0), location);
            }
        }
        catch (IOException e) {}

        return address;
    }
    public AddressFromMapHolder getAddress(Context context, AddressFromMapHolder addressFrom) {
        Geocoder gcd = new Geocoder(context);
        AddressFromMapHolder address = null;

        try {
            // The search text is the province, a space, then the street and house; e.g. province
            // "North", street "Main" and house "5" give "North Main 5".
            List<Address> addresses = gcd.getFromLocationName(addressFrom.getProvince() + " " + addressFrom.getAddress(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                // No point is passed, so the coordinates come from the geocoder's match.
                address = getAddress(context, addresses.get(0), null);
            }
        }
        catch (IOException e) {}

        return address;
    }
    private AddressFromMapHolder getAddress(Context context, Address data, LatLng location) {
        AddressFromMapHolder address = new AddressFromMapHolder(context);

        address.setProvince(data.getLocality());
        address.getCity().setTitle(data.getLocality());
        if (location != null) {
            address.setLat(location.latitude);
            address.setLng(location.longitude);
        }
        else {
            address.setLat(data.getLatitude());
            address.setLng(data.getLongitude());
        }
        if (TextUtils.isEmpty(data.getThoroughfare())) {
            // Without a thoroughfare the first address line becomes the street and the house stays
            // empty; a null line is stored as an empty string by setStreet.
            address.setStreet(data.getAddressLine(0));
        }
        else {
            address.setStreet(data.getThoroughfare());
            address.setHouse(data.getSubThoroughfare());
        }
        HttpHelper.getInstance().call(context, new SaveAddressRequest(address), new IgnoreAnswer(context));

        return address;
    }
}
