/*
 * Shared constants: two event names and the order-status codes.
 */
package org.talnotia.protocol;

public class ConstantsProtocol {

    public static final String ON_LOGOUT = "onLogout";
    public static final String ON_CREDITS_CONFIRM = "onCreditsConfirm";

    public enum ORDER_STATUS {
        ERROR(-1),
        ORDER_NEW(0),
        ORDER_CANCELED(1),
        ORDER_IN_PROGRESS(2),
        CLIENT_BOARDED(7),
        CLIENT_RELEASED(8),
        ENCOURAGE_1(9),
        ENCOURAGE_2(10),
        ENCOURAGE_3(11),
        CANCELED_BY_DRIVER(12);

        /**
         * The constructor overwrites this default for every constant.
         */
        long _value = -1;

        // non-negative orders become bit flags (2^order), negative ones are kept as is
        ORDER_STATUS(int order) {
            // For example, ORDER_NEW(0) gives 1, CLIENT_BOARDED(7) gives 128 and
            // CANCELED_BY_DRIVER(12) gives 4096, while ERROR(-1) stays -1. Math.pow is exact for
            // these small exponents, so the long cast loses nothing.
            if (order >= 0)
                _value = (long) Math.pow(2, order);
            else
                _value = order;
        }

        public long getValue() {
            return _value;
        }
    }
}
