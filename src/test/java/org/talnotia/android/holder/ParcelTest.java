/*
 * Checks that an order history holder's rebate and an order holder's route (its duration and its
 * list of points) come back equal after each is written to a Parcel and read back through its
 * class's CREATOR.
 */
package org.talnotia.android.holder;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The holders that screens hand on in a Bundle, rebuilt from a Parcel as Android does between components and
 * after a restore.
 */
@RunWith(RobolectricTestRunner.class)
public class ParcelTest {

    @Test
    public void holdersKeepRebateAndRouteThroughAParcel() {
        OrderHistoryHolder history = new OrderHistoryHolder();
        history.setRebate(1.5);
        // A delta of 0 makes the double comparison exact, so any change to the rebate in the round
        // trip fails the test.
        assertEquals(1.5, copy(history, OrderHistoryHolder.CREATOR).getRebate(), 0);

        OrderHolder order = new OrderHolder();
        Map<String, String> point = new HashMap<>();
        point.put("lat", "54.6858");
        point.put("lng", "25.2877");
        order.setDirection(new DirectionHolder(300, Collections.singletonList(point)));
        DirectionHolder route = copy(order, OrderHolder.CREATOR).getDirection();
        assertEquals(300, route.getDuration());
        // The point list is compared as a list of maps, so every key and string value in each
        // point has to survive the parcel unchanged.
        assertEquals(Collections.singletonList(point), route.getDirections());
    }

    private static <T> T copy(Parcelable holder, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        holder.writeToParcel(parcel, 0);
        // After writing, the parcel's position sits at the end of the data; rewinding it to 0 lets
        // createFromParcel read from the first value written.
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        // The parcel goes back to the pool only after the copy has been built, because
        // createFromParcel reads from it.
        parcel.recycle();
        return copy;
    }
}
