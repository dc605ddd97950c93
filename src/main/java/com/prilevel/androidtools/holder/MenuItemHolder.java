/*
 * Holds one menu entry's ids and loads its icon once, at construction, through ContextCompat, so
 * the given context's theme applies.
 */
package com.prilevel.androidtools.holder;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/**
 * One drawer menu entry: its id, title and icon.
 */
public class MenuItemHolder {

    private final int _id;
    private final int _titleId;
    private final Drawable _drawable;

    public MenuItemHolder(Context context, int id, int titleId, int drawableId) {
        _id = id;
        _titleId = titleId;
        // The drawable is resolved only here; a later theme change does not reach it.
        _drawable = ContextCompat.getDrawable(context, drawableId);
    }

    public int getId() {
        return _id;
    }

    public int getTitleId() {
        return _titleId;
    }

    public Drawable getDrawable() {
        return _drawable;
    }
}
