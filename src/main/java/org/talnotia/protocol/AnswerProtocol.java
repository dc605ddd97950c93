/*
 * Registry that maps answer names to protocol handlers. load fills a static map the first time it
 * is called; later calls find the map non-empty and do nothing, so each name keeps a single shared
 * handler instance. getAnswers exposes the live map for lookup by name, which finds nothing until
 * load has run.
 */
package org.talnotia.protocol;

import java.util.HashMap;

import org.talnotia.protocol.coupon.CouponAddProtocol;
import org.talnotia.protocol.coupon.CouponRemoveProtocol;
import org.talnotia.protocol.coupon.CouponsGetProtocol;

public class AnswerProtocol {

    /**
     * A single handler instance serves every answer of its name, and formatAnswer works through
     * instance fields. The handlers' formatAnswer methods are synchronized for this reason.
     */
    private static HashMap<String, MainProtocol> _answers = new HashMap<>();

    public static void load() {
        // Once the map is filled, this check turns repeated calls into no-ops.
        if(_answers.size() == 0){
            _answers.put("ConfigStatus", new ConfigStatusProtocol());
            _answers.put("CouponAdd", new CouponAddProtocol());
            _answers.put("CouponRemove", new CouponRemoveProtocol());
            _answers.put("CouponsGet", new CouponsGetProtocol());
            _answers.put("Error", new ErrorProtocol());
            _answers.put("Initialize", new InitializeProtocol());
            _answers.put("Login", new LoginProtocol());
            _answers.put("MostPopularAddressGet", new MostPopularAddressGetProtocol());
            _answers.put("OrderCreate", new OrderCreateProtocol());
            _answers.put("OrderCancel", new OrderCancelProtocol());
            _answers.put("OrderRepeat", new OrderRepeatProtocol());
            _answers.put("OrderResume", new OrderResumeProtocol());
            _answers.put("OrdersHistory", new OrdersHistoryProtocol());
            _answers.put("OrdersStatus", new OrdersStatusProtocol());
            _answers.put("Ping", new PingProtocol());
            _answers.put("RatingDriver", new RatingDriverProtocol());
            _answers.put("Register", new RegisterProtocol());
            _answers.put("Subscribe", new SubscribeProtocol());
            _answers.put("TaxiOnMap", new TaxiOnMapProtocol());
            _answers.put("Unregister", new UnregisterProtocol());
            _answers.put("UserInfoGet", new UserInfoGetProtocol());
        }
    }

    /**
     * Returns the map itself, not a copy, so changes made by callers affect every later lookup.
     */
    public static HashMap<String, MainProtocol> getAnswers(){
        return _answers;
    }
}
