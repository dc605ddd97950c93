/*
 * Payload wrapper whose only field holds the current city from a response.
 */
package org.talnotia.http.holder;

import org.talnotia.android.holder.CurrentCityHolder;

public class CityData {
    private CurrentCityHolder _city;

    public CurrentCityHolder getCity() {
        return _city;
    }
}
