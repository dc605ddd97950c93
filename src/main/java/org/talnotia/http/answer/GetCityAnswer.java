/*
 * Parses a city response into a CurrentCityHolder and stays abstract, so a subclass handles the
 * result. Unlike the price answer, it has no fallback object.
 */
package org.talnotia.http.answer;

import android.content.Context;

import com.prilevel.androidtools.tools.JsonBuilders;
import com.google.gson.reflect.TypeToken;

import org.talnotia.android.holder.CurrentCityHolder;
import org.talnotia.http.holder.BasicAnswerHolder;
import org.talnotia.http.holder.CityData;

abstract public class GetCityAnswer extends Answer<CurrentCityHolder> {
    public GetCityAnswer(Context context) {
        super(context);
    }

    @Override
    public CurrentCityHolder parser(String body) {
        BasicAnswerHolder<CityData> holder = JsonBuilders.getInstance().getAdapter().fromJson(body, new TypeToken<BasicAnswerHolder<CityData>>(){}.getType());

        CurrentCityHolder result = null;

        // A null holder or a nonzero status leaves result null, so a subclass's onSuccess can
        // receive a null city.
        if(null != holder && holder.getStatus() == 0) {
            result = holder.getData().getCity();
        }

        return result;
    }
}
