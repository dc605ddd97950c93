/*
 * Read-only city view: string id and name plus a nested Location holding latitude and longitude,
 * all exposed only through getters.
 */
package org.talnotia.android.holder;

@SuppressWarnings("Unused")
public class CurrentCityHolder {
	private String _id;
	private String _name;
	private Location _location;

	public String getId() {
		return _id;
	}

	public String getName() {
		return _name;
	}

	public Location getLocation() {
		return _location;
	}

	public static class Location {
		private double _lat;
		private double _lng;

		public double getLat() {
			return _lat;
		}

		public double getLng() {
			return _lng;
		}
	}
}
