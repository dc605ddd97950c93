/*
 * Converts a directions JSON response into a DirectionHolder. parse keeps the duration value of
 * the first leg of the first route, and decodePoly expands each step's encoded polyline into
 * lat/lng string maps. Errors are swallowed, so a holder comes back even on malformed input,
 * perhaps with duration 0 and few or no points.
 */
package org.talnotia.android.parser;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.talnotia.android.holder.DirectionHolder;

public class DirectionsJSONParser {
public DirectionHolder parse(JSONObject jObject){
	List<Map<String, String>> routes = new ArrayList<Map<String, String>>();
	JSONArray jRoutes;
	JSONArray jLegs;
	JSONArray jSteps;
	int duration = 0;
	try {
		jRoutes = jObject.getJSONArray("routes");
		// An empty routes array makes get(0) throw JSONException, leaving duration 0 and no
		// points.
		jLegs = ((JSONObject)jRoutes.get(0)).getJSONArray("legs");
		if (jLegs.length() > 0) {
			JSONObject jLeg = ((JSONObject)jLegs.get(0));
			jSteps = jLeg.getJSONArray("steps");
			duration = jLeg.getJSONObject("duration").getInt("value");
			for (int i = 0; i < jSteps.length(); i++) {
				List<LatLng> list = decodePoly((String)((JSONObject)((JSONObject)jSteps.get(i)).get("polyline")).get("points"));
				for (LatLng point : list) {
					Map<String, String> hm = new HashMap<String, String>();
					hm.put("lat", Double.toString(point.latitude));
					hm.put("lng", Double.toString(point.longitude));
					routes.add(hm);
				}
			}
		}
	} catch (JSONException e) {
		e.printStackTrace();
	} catch (Exception ignored) {

    }
    return new DirectionHolder(duration, routes);
}

// Decodes an encoded polyline string into a list of coordinates
private List<LatLng> decodePoly(String encoded) {
	List<LatLng> poly = new ArrayList<>();
	int index = 0, len = encoded.length();
	int lat = 0, lng = 0;
	while (index < len) {
		int b, shift = 0, result = 0;
		do {
			// Each character minus 63 gives one chunk whose low 5 bits join result at the current
			// shift, and bit 0x20 means more chunks follow; for example 'A' gives 2, a single
			// chunk.
			b = encoded.charAt(index++) - 63;
			result |= (b & 0x1f) << shift;
			shift += 5;
		} while (b >= 0x20);
		// An odd result means a negative delta: 2 gives +1, while 1 gives ~0 = -1. Deltas
		// accumulate and are divided by 1E5 below.
		int dLat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
		lat += dLat;
		shift = 0;
		result = 0;
		do {
			b = encoded.charAt(index++) - 63;
			result |= (b & 0x1f) << shift;
			shift += 5;
		} while (b >= 0x20);
		int dlng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
		lng += dlng;
		poly.add(new LatLng(((double) lat / 1E5), ((double) lng / 1E5)));
	}
	return poly;
}
}
