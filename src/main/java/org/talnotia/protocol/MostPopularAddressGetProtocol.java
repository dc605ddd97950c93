/*
 * Handles the reply that lists the most frequently used addresses. After the status check, it
 * reads the "isAddressFrom" flag and builds the address list, filtering on that flag. It hands the
 * list and the flag to the most-popular-address callback when one is registered. It then sends an
 * answered notice keyed by this class's simple name.
 */
package org.talnotia.protocol;

import android.content.Context;

import com.prilevel.androidtools.tools.JsonFunctions;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import org.talnotia.android.TCPClient;
import org.talnotia.android.holder.AddressFromMapHolder;

public class MostPopularAddressGetProtocol extends MainProtocol
{
    MostPopularAddressGetProtocol()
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

        // This one flag both filters the list and is passed back to the callback, so the receiver
        // knows which address field the list is for.
        boolean addressFrom = JsonFunctions.getBoolean(_jsonObject, "isAddressFrom");

        if(_interfaces.getOnMostPopularAddress() != null) {
            _interfaces.getOnMostPopularAddress().showResult(getAddressList(addressFrom), addressFrom);
        }

        // Sent whether or not a result callback is registered.
        _interfaces.notifyOnAnswered(MostPopularAddressGetProtocol.class.getSimpleName());

        return 0;
    }

    /**
     * When addressFrom is true, only addresses with a non-empty province are kept. For example,
     * entries with provinces "North" and "" yield a list of one. When addressFrom is false, every
     * entry is kept.
     */
    private ArrayList<AddressFromMapHolder> getAddressList(boolean addressFrom)
    {
        JsonArray jsonArray = JsonFunctions.getJsonArray(_jsonObject, "mostPopularAddress");
        ArrayList<AddressFromMapHolder> addressList = new ArrayList<>();

        for(int i = 0; i < jsonArray.size(); i++) {
            AddressFromMapHolder address = getAddress(JsonFunctions.getJsonObject(jsonArray, i));
            if(!addressFrom || address.getProvince().length() > 0) {
                addressList.add(address);
            }
        }

        return addressList;
    }

    /**
     * Overrides the base version. It reads the city from a flat "cityId" key instead of a nested
     * object and never checks validity, so it does not return null. getAddressList relies on that
     * when it calls getProvince on each result.
     */
    @Override
    protected AddressFromMapHolder getAddress(JsonObject jsonObject)
    {
        AddressFromMapHolder address = new AddressFromMapHolder(_context);

        address.setProvince(JsonFunctions.getString(jsonObject, "province"));
        address.setStreet(JsonFunctions.getString(jsonObject, "street"));
        address.setLat(JsonFunctions.getDouble(jsonObject, "lat"));
        address.setLng(JsonFunctions.getDouble(jsonObject, "lng"));
        address.setHouse(JsonFunctions.getString(jsonObject, "house"));
        address.setApartment(JsonFunctions.getString(jsonObject, "apartment"));
        address.setCity(getCity(JsonFunctions.getInt(jsonObject, "cityId"), true));

        return address;
    }
}
