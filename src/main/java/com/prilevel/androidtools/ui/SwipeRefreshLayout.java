package com.prilevel.androidtools.ui;

import android.content.Context;
import android.view.View;

/**
 * Pull-to-refresh wrapper whose scroll check asks the view given to setView, which may sit deeper
 * than the direct child.
 */
public class SwipeRefreshLayout extends androidx.swiperefreshlayout.widget.SwipeRefreshLayout {

    private View _view;

    public SwipeRefreshLayout(Context context) {
        super(context);
    }

    public void setView(View view) {
        _view = view;
    }

    @Override
    public boolean canChildScrollUp() {
        return _view != null ? _view.canScrollVertically(-1) : super.canChildScrollUp();
    }
}
