/*
 * Parses a price response into a PriceHolder and stays abstract, so a concrete subclass decides
 * what to do with the price.
 */
package org.talnotia.http.answer;

import android.content.Context;

import com.prilevel.androidtools.tools.JsonBuilders;
import com.google.gson.reflect.TypeToken;

import org.talnotia.http.holder.BasicAnswerHolder;
import org.talnotia.http.holder.PriceHolder;

abstract public class CalculatePriceAnswer extends Answer<PriceHolder> {
    public CalculatePriceAnswer(Context context) {
        super(context);
    }

    @Override
    public PriceHolder parser(String body) {
        BasicAnswerHolder<PriceHolder> holder = JsonBuilders.getInstance().getAdapter().fromJson(body, new TypeToken<BasicAnswerHolder<PriceHolder>>(){}.getType());

        PriceHolder result;

        // A null holder or a nonzero status gives an empty PriceHolder, whose price and distance
        // are the double default 0.0, so this branch never returns null.
        if(null != holder && holder.getStatus() == 0) {
            result = holder.getData();
        } else {
            result = new PriceHolder();
        }

        return result;
    }
}
