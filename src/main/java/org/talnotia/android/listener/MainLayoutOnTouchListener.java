/*
 * Touching the main layout itself hides the soft keyboard and clears focus from whichever view
 * holds it, so taps on blank space dismiss input.
 */
package org.talnotia.android.listener;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

import com.prilevel.androidtools.helper.KeyboardHelper;

public class MainLayoutOnTouchListener implements OnTouchListener {
private View _mainLayout;
private Activity _activity;

public MainLayoutOnTouchListener(Activity activity, View mainLayout) {
	_activity = activity;
	_mainLayout = mainLayout;
}

@Override
public boolean onTouch(View v, MotionEvent event) {
	if (v == _mainLayout) {
		if (_activity.getCurrentFocus() != null) {
			KeyboardHelper.hideKeyboard(_activity);
			_activity.getCurrentFocus().clearFocus();
		}
		// The event is consumed for the main layout even when nothing had focus; touches on any
		// other view return false and pass on.
		return true;
	}
	return false;
}
}
