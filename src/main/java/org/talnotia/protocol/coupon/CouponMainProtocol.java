/*
 * Shared base for the coupon replies whose payload carries a coupon list.
 */
package org.talnotia.protocol.coupon;

import com.prilevel.androidtools.tools.JsonBuilders;
import com.prilevel.androidtools.tools.JsonFunctions;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.talnotia.android.holder.CouponHolder;
import org.talnotia.protocol.MainProtocol;

abstract class CouponMainProtocol extends MainProtocol {
    /**
     * Reads the "coupons" array from _jsonObject and converts it with the shared Gson adapter; the
     * anonymous TypeToken keeps the CouponHolder element type that erasure would otherwise drop.
     */
    List<CouponHolder>  formatCoupons() {
        JsonArray array = JsonFunctions.getJsonArray(_jsonObject, "coupons");
        return JsonBuilders.getInstance().getAdapter().fromJson(array, new TypeToken<List<CouponHolder>>(){}.getType());
    }
}
