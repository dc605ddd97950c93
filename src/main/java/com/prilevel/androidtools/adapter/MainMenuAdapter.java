package com.prilevel.androidtools.adapter;

import android.widget.BaseAdapter;

/**
 * Base of the drawer menu's adapter, which ControllerActivity holds.
 */
public abstract class MainMenuAdapter extends BaseAdapter {
}
