/*
 * Wraps a subclass's content in a pull-to-refresh layout. The subclass must inflate into _main
 * before calling onCreateView here, which puts _main inside a new full-size SwipeRefreshLayout and
 * returns that wrapper. container must be non-null, since its context builds the wrapper.
 */
package org.talnotia.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prilevel.androidtools.ui.SwipeRefreshLayout;

public abstract class SwipeFragment extends MainFragment {

	private SwipeRefreshLayout _swipeLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_swipeLayout = new SwipeRefreshLayout(container.getContext());
		_swipeLayout.addView(_main, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		_swipeLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		return _swipeLayout;
	}

	SwipeRefreshLayout getSwipeRefreshLayout() { return _swipeLayout; }
}
