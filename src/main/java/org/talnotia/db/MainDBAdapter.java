/*
 * Lazily creates and hands out one shared MainDBAdapter.
 */
package org.talnotia.db;

import android.content.Context;

public class MainDBAdapter extends MasterDBAdapter {

    /**
     * Synchronized so concurrent first calls build only one adapter; that adapter gets the
     * application context, not the caller's.
     */
    synchronized public static MainDBAdapter getInstance (Context context) {

        if (_instance == null) {
            _instance = new MainDBAdapter(context.getApplicationContext());
        }

        return _instance;

    }

    private MainDBAdapter(Context context) {
        super(context);

    }


    private static MainDBAdapter _instance;


}
