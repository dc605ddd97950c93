/*
 * Turns the server's list of nearby taxis into DriverHolder objects and hands that list to the
 * listener once the base handler reports no failure.
 */
package org.talnotia.protocol;

import android.content.Context;

import com.prilevel.androidtools.tools.JsonFunctions;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import org.talnotia.android.TCPClient;
import org.talnotia.android.holder.CarTypeHolder;
import org.talnotia.android.holder.DriverHolder;

public class TaxiOnMapProtocol extends MainProtocol
{
	TaxiOnMapProtocol()
	{
	}

	@Override
	public synchronized int formatAnswer(Context context, JsonObject json, TCPClient.SocketClientInterfaces listener)
	{
		super.formatAnswer(context, json, listener);
		if (_answer != 0)
		{
			return _answer;
		}

		// The listener receives the parsed list under this class's simple name; an empty
		// "taxiOnMap" array yields an empty list.
		_interfaces.notifyOnAnswered(TaxiOnMapProtocol.class.getSimpleName(), formatTaxiOnMap());
		return 0;
	}
	
	/**
	 * Reads each entry of "taxiOnMap" in order and builds one DriverHolder per entry, each with
	 * its own new CarTypeHolder.
	 */
	private ArrayList<DriverHolder> formatTaxiOnMap()
	{
		JsonArray taxiOnMap = JsonFunctions.getJsonArray(_jsonObject, "taxiOnMap");
		ArrayList<DriverHolder> listTaxiOnMap = new ArrayList<>();
		for (int i = 0; i < taxiOnMap.size(); i++)
		{
			JsonObject driver = JsonFunctions.getJsonObject(taxiOnMap, i);
			DriverHolder driverHolder = new DriverHolder();
			CarTypeHolder carType = new CarTypeHolder();
			driverHolder.setCarType(carType);
			driverHolder.setId(JsonFunctions.getInt(driver, "id"));
			driverHolder.setLat(JsonFunctions.getDouble(driver, "lat"));
			driverHolder.setLng(JsonFunctions.getDouble(driver, "lng"));
			// A driver counts as free only when "free" is true and "break" is false. For example,
			// free true with break true gives not free.
			driverHolder.setFree(JsonFunctions.getBoolean(driver, "free") && !JsonFunctions.getBoolean(driver, "break"));
			driverHolder.setDistance(JsonFunctions.getDouble(driver, "distance"));
			// The car type id comes from the nested "carType" object's "appId" field, not from a
			// top-level key.
			carType.setId(JsonFunctions.getInt(JsonFunctions.getJsonObject(driver, "carType"), "appId"));
			listTaxiOnMap.add(driverHolder);
		}
		return listTaxiOnMap;
	}
}
