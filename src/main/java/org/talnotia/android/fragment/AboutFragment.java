/*
 * Shows the about layout, sets its title and leaves only the back button visible in the hosting
 * activity.
 */
package org.talnotia.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.talnotia.R;
import org.talnotia.android.activity.Order;
import org.talnotia.constants.EnumConstants;

public class AboutFragment extends MainFragment {
    @Override
    public EnumConstants.FRAGMENT get() {
        return EnumConstants.FRAGMENT.ORDER_ABOUT;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _main = inflater.inflate(R.layout.fragment_about, container, false);

        setTitle(R.string.title_about);

        setUpActivity();

        return _main;
    }

    private void setUpActivity() {
        // The host must be an Order activity or the cast throws; when the fragment is detached,
        // getActivity() is null and the buttons are left alone.
        Order o = (Order) getActivity();
        if (o != null) {
            o.hideBtnAll();
            o.showBtnBack();
        }
    }
}
