/*
 * Looks up a place from a response body and delivers one address to an OnAddressSearched listener.
 * parser() turns a status-0 response into an AddressFromMapHolder built from the first place, or
 * else into one built from the context alone. onSuccess passes the holder on only if it has a
 * place id, and onError passes null. The listener therefore gets null both for a failed request
 * and for a missing result.
 */
package org.talnotia.http.answer;

import android.content.Context;

import com.prilevel.androidtools.tools.JsonBuilders;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.talnotia.android.holder.AddressFromMapHolder;
import org.talnotia.android.holder.PlaceHolder;
import org.talnotia.android.interfaces.OnAddressSearched;
import org.talnotia.http.holder.BasicAnswerHolder;
import org.talnotia.http.holder.PlacesData;

public class GeoAnswer extends Answer<AddressFromMapHolder> {
    private OnAddressSearched _onAddressSearched;

    public GeoAnswer(Context context, OnAddressSearched onAddressSearched) {
        super(context);
        _onAddressSearched = onAddressSearched;
    }

    @Override
    public AddressFromMapHolder parser(String body) {
        BasicAnswerHolder<PlacesData> holder = JsonBuilders.getInstance().getAdapter().fromJson(body, new TypeToken<BasicAnswerHolder<PlacesData>>(){}.getType());

        List<PlaceHolder> places = null;

        if(null != holder && holder.getStatus() == 0) {
            places = holder.getData().getPlaces();
        }
        AddressFromMapHolder result;
        // With several places only index 0 is used; an empty or null list gives the context-only
        // holder.
        if(null != places && places.size() > 0) {
            result = new AddressFromMapHolder(getContext(), places.get(0));
        } else {
            result = new AddressFromMapHolder(getContext());
        }

        return result;
    }

    @Override
    public void onSuccess(AddressFromMapHolder result) {
        if(null != _onAddressSearched) {
            // A holder without a place id reaches the listener as null rather than as an empty
            // object.
            _onAddressSearched.showResult((null != result.getPlaceId()) ? result : null);
        }
    }

    @Override
    public void onError(Throwable ex) {
        if(null != _onAddressSearched) {
            _onAddressSearched.showResult(null);
        }
    }
}
