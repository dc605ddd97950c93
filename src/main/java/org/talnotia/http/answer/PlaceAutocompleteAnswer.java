/*
 * Turns a places response into a list of AddressFromMapHolder, one per place in server order. The
 * list is always created, so a null holder, a nonzero status or missing places yields an empty
 * list rather than null. onSuccess does nothing here, and errors fall to Answer's empty onError.
 */
package org.talnotia.http.answer;

import android.content.Context;

import com.prilevel.androidtools.tools.JsonBuilders;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.talnotia.android.holder.AddressFromMapHolder;
import org.talnotia.android.holder.PlaceHolder;
import org.talnotia.http.holder.BasicAnswerHolder;
import org.talnotia.http.holder.PlacesData;

public class PlaceAutocompleteAnswer extends Answer<List<AddressFromMapHolder>> {
    public PlaceAutocompleteAnswer(Context context) {
        super(context);
    }

    @Override
    public List<AddressFromMapHolder> parser(String body) {
        BasicAnswerHolder<PlacesData> holder = JsonBuilders.getInstance().getAdapter().fromJson(body, new TypeToken<BasicAnswerHolder<PlacesData>>(){}.getType());

        List<PlaceHolder> places = null;

        if(null != holder && holder.getStatus() == 0) {
            places = holder.getData().getPlaces();
        }

        List<AddressFromMapHolder> result = new ArrayList<>();

        if(null != places) {
            for(PlaceHolder place: places) {
                result.add(new AddressFromMapHolder(getContext(), place));
            }
        }

        return result;
    }

    /**
     * The parsed list is not forwarded anywhere by this method.
     */
    @Override
    public void onSuccess(List<AddressFromMapHolder> result) {

    }

}
