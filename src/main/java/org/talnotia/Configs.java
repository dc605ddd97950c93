package org.talnotia;

import java.util.HashMap;

import org.talnotia.android.Functions;
import org.talnotia.db.MainDBAdapter;

/**
 * The server's config values as stored in the database's config table, by name. The defaults
 * serve until the server has sent a value.
 */
public class Configs {

    private static final Configs _instance = new Configs();

    /**
     * Replaced as a whole by load, which runs on the socket thread while screens read.
     */
    private volatile HashMap<String, String> _configs = new HashMap<>();

    public static Configs getInstance() {
        return _instance;
    }

    public void load(MainDBAdapter db) {
        _configs = db.getConfigs();
    }

    /**
     * How many days ahead an order may be booked. A long, so that days * 86,400,000 ms fits.
     */
    public long getMaxPriorOrderDays() {
        return Functions.getInstance().toInt(_configs.get("max_prior_order_days"), 7);
    }

    /**
     * Milliseconds before its arrival time at which a booked order is taken as a current one.
     */
    public long getOrderPriorTakeTime() {
        return Functions.getInstance().toInt(_configs.get("order_prior_take_time"), 1800000);
    }

    /**
     * Minutes after which the server cancels an order no driver took.
     */
    public int getOrderAutoCancelTime() {
        return Functions.getInstance().toInt(_configs.get("order_auto_cancel_time"), 5);
    }
}
