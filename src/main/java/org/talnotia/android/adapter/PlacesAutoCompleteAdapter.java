/*
 * Backs an autocomplete text field with address suggestions fetched from the HTTP API. Each filter
 * pass runs off the UI thread. It first resolves the city at the location and keeps it in
 * _preferCity, then asks for suggestions matching the text in that city. publishResults swaps the
 * returned list into _results on the UI thread, and getCount and getItem read that list instead of
 * the ArrayAdapter's own storage.
 */
package org.talnotia.android.adapter;

import android.content.Context;
import android.location.Location;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.prilevel.androidtools.network.HttpHelper;

import java.util.ArrayList;
import java.util.List;

import org.talnotia.android.holder.AddressFromMapHolder;
import org.talnotia.android.holder.CurrentCityHolder;
import org.talnotia.http.answer.GetCityAnswer;
import org.talnotia.http.answer.PlaceAutocompleteAnswer;
import org.talnotia.http.request.GetCityRequest;
import org.talnotia.http.request.PlaceAutocompleteRequest;

/**
 * Address suggestions for the typed text, favouring the city at the given location (none when the
 * location is null). The list shows each address's toString().
 */
public class PlacesAutoCompleteAdapter extends ArrayAdapter<AddressFromMapHolder> implements Filterable {

    /**
     * Replaced as a whole by publishResults, never edited in place. It starts empty, so nothing is
     * shown before the first answer.
     */
    private List<AddressFromMapHolder> _results = new ArrayList<>();
    private final Location _location;
    private String _preferCity;

    public PlacesAutoCompleteAdapter(Context context, int resource, Location location) {
        super(context, resource);
        _location = location;
    }

    @Override
    public int getCount() {
        // Overridden so the dropdown sizes itself to the latest suggestions rather than to the
        // ArrayAdapter's internal list.
        return _results.size();
    }

    @Override
    public AddressFromMapHolder getItem(int position) {
        return _results.get(position);
    }

    /**
     * The list behind getCount and getItem, in the order shown.
     */
    public List<AddressFromMapHolder> getResults() {
        return _results;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            /**
             * Runs on the filter's own thread, so the requests wait for their answers here.
             */
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                if (constraint != null) {
                    // A failed city lookup leaves _preferCity null, so it is tried again on the
                    // next filter pass. Once a city is found, it is never looked up again for this
                    // adapter.
                    if (_preferCity == null && _location != null) {
                        CurrentCityHolder city = HttpHelper.getInstance().get(getContext(),
                                new GetCityRequest(_location.getLatitude(), _location.getLongitude()), new CityAnswer(getContext()));
                        _preferCity = (city != null ? city.getName() : null);
                    }
                    // Null when the request failed.
                    filterResults.values = HttpHelper.getInstance().get(getContext(),
                            new PlaceAutocompleteRequest(_preferCity, constraint.toString()), new PlaceAutocompleteAnswer(getContext()));
                }
                return filterResults;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults filterResults) {
                // A failed request leaves values null, and it is shown as an empty list.
                _results = (filterResults.values != null ? (List<AddressFromMapHolder>) filterResults.values : new ArrayList<>());
                // Listeners hear of a change only when there is something to show; an empty result
                // reports the data as invalid instead.
                if (_results.size() > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    /**
     * Only the city that HttpHelper.get returns is used, so the success callback has nothing to
     * do.
     */
    private static class CityAnswer extends GetCityAnswer {
        CityAnswer(Context context) {
            super(context);
        }

        @Override
        public void onSuccess(CurrentCityHolder city) {
        }
    }
}
