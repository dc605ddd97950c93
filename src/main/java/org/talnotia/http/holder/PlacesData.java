/*
 * Payload wrapper holding the list of places from a response; the list may be null.
 */
package org.talnotia.http.holder;

import java.util.List;

import org.talnotia.android.holder.PlaceHolder;

public class PlacesData {
    private List<PlaceHolder> _places;

    public List<PlaceHolder> getPlaces() {
        return _places;
    }
}
