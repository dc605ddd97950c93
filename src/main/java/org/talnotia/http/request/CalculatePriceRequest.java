/*
 * Builds the JSON body for a price-calculation call: the key comes from Request, the currently
 * active car type in shared static state supplies the city and car type ids, and the stored
 * direction supplies the duration and route points. The car type is read when the body is built,
 * not in the constructor, so a later change of the active car type is reflected.
 */
package org.talnotia.http.request;

import com.prilevel.androidtools.tools.JsonBuilders;
import com.google.gson.JsonObject;

import org.talnotia.android.StaticVariables;
import org.talnotia.android.holder.CarTypeHolder;
import org.talnotia.android.holder.DirectionHolder;

public class CalculatePriceRequest extends Request{

    private DirectionHolder _direction;
    private boolean _isGroup;

    public CalculatePriceRequest(DirectionHolder direction, boolean isGroup){
        _direction = direction;
        _isGroup = isGroup;
    }

    @Override
    JsonObject getJson() {
        CarTypeHolder carType = StaticVariables.getCarTypes().getActiveCarType();
        JsonObject o = super.getJson();
        o.addProperty("cityId", carType.getCityId());
        o.addProperty("carTypeId", carType.getId());
        o.addProperty("group", _isGroup);
        o.addProperty("duration", _direction.getDuration());
        // Points go through the shared adapter's toJsonTree, so they are nested as structured JSON
        // rather than as a quoted string.
        o.add("points", JsonBuilders.getInstance().getAdapter().toJsonTree(_direction.getDirections()));

        return o;
    }

    @Override
    String getEndpoint() {
        return "/api/public/calculatePrice";
    }

}
