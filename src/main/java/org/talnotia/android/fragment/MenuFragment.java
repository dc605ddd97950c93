/*
 * Shows the side menu: a list whose items come from the controller activity, plus the user's
 * credit balance. A tap looks up the item's id and either switches fragments through
 * _fragmentController, starts a config status check for the taxi map, or opens a logout
 * confirmation; after any tap the menu is toggled. Socket answers arrive through two handlers
 * registered in onStart: an initialize answer refreshes the credits, and a config status answer
 * either opens the taxi map or shows a toast. Confirming logout clears the saved login flag and
 * starts a LogoutReceiver, whose answer runs the logout.
 */
package org.talnotia.android.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.prilevel.androidtools.holder.DialogParamsHolder;
import com.prilevel.androidtools.holder.MenuItemHolder;
import com.prilevel.androidtools.network.SocketClientInterfaces;

import java.util.Locale;

import org.talnotia.R;
import org.talnotia.android.Functions;
import org.talnotia.android.controller.DialogFragmentController;
import org.talnotia.android.holder.UserInfoHolder;
import org.talnotia.android.receiver.ConfigStatusReceiver;
import org.talnotia.android.receiver.LogoutReceiver;
import org.talnotia.constants.EnumConstants;
import org.talnotia.protocol.ConfigStatusProtocol;
import org.talnotia.protocol.InitializeProtocol;

public class MenuFragment extends MainFragment {

    /**
     * Holds only the most recently started receiver; onStop closes it if one was started.
     */
    private ConfigStatusReceiver _configStatusReceiver;
    private TextView _textCredits;
    /**
     * A true result opens the taxi-on-map fragment and false shows a toast that the feature is
     * disabled; only the foreground callback acts.
     */
    private SocketClientInterfaces.OnSocketClientAnswered<?> _onConfigStatus = new SocketClientInterfaces.OnSocketClientAnswered<Boolean>() {
        @Override
        public void showResults(SocketClientInterfaces.Answer<Boolean> answer) {
            if (answer.getResult()) {
                _fragmentController.changeFragment(getControllerActivity(), _fragmentController.getFragment(getControllerActivity(), EnumConstants.FRAGMENT.ORDER_TAXI_ON_MAP, false, false), EnumConstants.FRAGMENT.ORDER_TAXI_ON_MAP, true);
            } else {
                Toast.makeText(getActivity(), R.string.msg_taxi_on_map_disabled, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void showResultsInBackground(SocketClientInterfaces.Answer<Boolean> answer) {

        }
    };
    /**
     * Any initialize answer, whatever its content, refreshes the credit text from the client's
     * user info.
     */
    private SocketClientInterfaces.OnSocketClientAnswered<?> _onInitialize = new SocketClientInterfaces.OnSocketClientAnswered() {

        @Override
        public void showResults(SocketClientInterfaces.Answer answer) {
            setCredits();
        }

        @Override
        public void showResultsInBackground(SocketClientInterfaces.Answer answer) {

        }
    };

    @Override
    public EnumConstants.FRAGMENT get() {
        return EnumConstants.FRAGMENT.MENU;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _main = inflater.inflate(R.layout.fragment_menu, container, false);

        ListView list = _main.findViewById(R.id.list);
        // The adapter comes from the activity, so list positions line up with the activity's menu
        // list that MenuClickListener indexes.
        list.setAdapter(getControllerActivity().getMenuAdapter());
        list.setOnItemClickListener(new MenuClickListener());
        getControllerActivity().invalidateMenu();
        _textCredits = _main.findViewById(R.id.textCredits);
        // Credits are shown at once from the cached user info, before any initialize answer
        // arrives.
        setCredits();
        return _main;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Handlers are keyed by the protocol's simple class name.
        _socketServerInterfaces.addOnAnswered(InitializeProtocol.class.getSimpleName(), _onInitialize);
        _socketServerInterfaces.addOnAnswered(ConfigStatusProtocol.class.getSimpleName(), _onConfigStatus);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (_configStatusReceiver != null) {
            // A config check still running when the menu stops is closed here, and the config
            // answer handler is removed below.
            _configStatusReceiver.close();
        }
        _socketServerInterfaces.removeOnAnswered(ConfigStatusProtocol.class.getSimpleName(), _onConfigStatus);
    }

    private void setCredits() {
        UserInfoHolder userInfoHolder = getClient().getUserInfo();
        // Locale.ENGLISH fixes the decimal point whatever the device language: credits of 12.5
        // show as "12.50", and missing user info shows "0.00".
        _textCredits.setText(String.format(Locale.ENGLISH, "%.2f", userInfoHolder != null ? userInfoHolder.getCredits() : 0.0));
    }

    @Override
    public Bundle getContentEvent() {
        return null;
    }

    private class CustomOnLogout implements SocketClientInterfaces.OnSocketClientAnswered {

        @Override
        public void showResults(SocketClientInterfaces.Answer answer) {
            FragmentActivity activity = getActivity();
            // getActivity is null once the fragment is detached, so logout is told whether an
            // activity was available.
            Functions.getInstance().logout(activity, activity != null, true);
        }

        @Override
        public void showResultsInBackground(SocketClientInterfaces.Answer answer) {

        }
    }

    private class ConfirmLogoutBtnClick implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                // the negative button is the logout button
                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    // The logged-in flag is cleared before the server logout starts; apply writes
                    // it asynchronously.
                    SharedPreferences.Editor editor = getControllerActivity().getSharedPreferences("loginPrefs", Context.MODE_PRIVATE).edit();
                    editor.putBoolean("loggedIn", false);
                    editor.apply();
                    // CustomOnLogout runs the local logout when the server answers.
                    new LogoutReceiver(getControllerActivity(), new CustomOnLogout()).start();
                    break;

                // Any other button, including the positive "no" button, only dismisses the dialog.
                default:
                    dialog.dismiss();
                    break;
            }
        }
    }

    private class MenuClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes the activity's menu list, and the item's id, not its position,
            // picks the action.
            MenuItemHolder itemHolder = getControllerActivity().getMenuList().get(position);

            switch (itemHolder.getId()) {
                case R.id.menuItemPriorOrder:
                    // The prior order screen opens only when the activity holds a prior order;
                    // otherwise a toast says there is none.
                    if (getControllerActivity().getOrderPrior() != null) {
                        _fragmentController.changeFragment(getControllerActivity(), _fragmentController.getFragment(getActivity(), EnumConstants.FRAGMENT.ORDER_PRIOR, false, false), EnumConstants.FRAGMENT.ORDER_PRIOR, true);
                    } else {
                        Toast.makeText(getActivity(), R.string.msg_no_prior_order, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.menuItemOrderHistory:
                    _fragmentController.changeFragment(getControllerActivity(), _fragmentController.getFragment(getActivity(), EnumConstants.FRAGMENT.ORDER_LIST, true, true), EnumConstants.FRAGMENT.ORDER_LIST, true);
                    break;

                case R.id.menuItemTaxiOnMap:
                    // A new receiver asks for the "show_map_drivers" setting over the shared
                    // socket interfaces; the result is handled by _onConfigStatus, which decides
                    // whether the map opens.
                    _configStatusReceiver = new ConfigStatusReceiver(getControllerActivity(), "show_map_drivers", _socketServerInterfaces);
                    _configStatusReceiver.start();
                    break;

                case R.id.menuItemUserinfo:
                    _fragmentController.changeFragment(getControllerActivity(), _fragmentController.getFragment(getActivity(), EnumConstants.FRAGMENT.ORDER_USERINFO, false, true), EnumConstants.FRAGMENT.ORDER_USERINFO, true);
                    break;

                case R.id.menuItemAbout:
                    _fragmentController.changeFragment(getControllerActivity(), _fragmentController.getFragment(getActivity(), EnumConstants.FRAGMENT.ORDER_ABOUT, false, true), EnumConstants.FRAGMENT.ORDER_ABOUT, true);
                    break;

                case R.id.menuItemPaymentCard:
                    _fragmentController.changeFragment(getControllerActivity(), _fragmentController.getFragment(getActivity(), EnumConstants.FRAGMENT.ORDER_PAYMENT_CARD, false, true), EnumConstants.FRAGMENT.ORDER_PAYMENT_CARD, true);
                    break;

                case R.id.menuItemCoupon:
                    _fragmentController.changeFragment(getControllerActivity(), _fragmentController.getFragment(getControllerActivity(), EnumConstants.FRAGMENT.ORDER_COUPONS_LIST, true, false), EnumConstants.FRAGMENT.ORDER_COUPONS_LIST, true);
                    break;

                case R.id.menuItemLogout:
                    // Positive is labelled "no" and negative is labelled logout;
                    // ConfirmLogoutBtnClick logs out only on the negative button.
                    DialogParamsHolder holder = (new DialogParamsHolder())
                            .setMode(EnumConstants.DIALOG_MODE.SIMPLE_CONFIRM)
                            .setTitle(getString(R.string.title_logout))
                            .setMessage(getString(R.string.msg_want_logout))
                            .setDrawableResId(R.drawable.ic_dialog_logout)
                            .setPositiveResId(R.string.no)
                            .setNegativeResId(R.string.logout)
                            .setOnClickListener(new ConfirmLogoutBtnClick());
                    DialogFragmentController.make(holder, getFragmentManager()).show();
                    break;
            }

            // Runs after every tap, including ids with no case and taps that only show a toast.
            getControllerActivity().menuToggle(true);
        }
    }
}
