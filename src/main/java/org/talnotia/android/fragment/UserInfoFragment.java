/*
 * Shows the signed-in client's phone, registration and last-login times, order count, wallet and
 * subscription flag, and lets the user change the subscription or delete the account. Views are
 * first filled from the cached UserInfoHolder, then each resume opens a new socket client whose
 * initialize answer sends a user-info query, and that answer refills the views from the holder.
 * Toggling the checkbox starts a SubscribeReceiver, whose answer updates the holder, the push
 * subscription and the checkbox. Deleting goes through a confirm dialog to an UnregisterReceiver,
 * whose answer drops the push topic and token and then logs out.
 */
package org.talnotia.android.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.prilevel.androidtools.holder.DateTimeHolder;
import com.prilevel.androidtools.holder.DialogParamsHolder;
import com.prilevel.androidtools.network.SocketClientInterfaces;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Locale;

import org.talnotia.R;
import org.talnotia.android.Functions;
import org.talnotia.android.TCPClient;
import org.talnotia.android.activity.Order;
import org.talnotia.android.controller.DialogFragmentController;
import org.talnotia.android.holder.UserInfoHolder;
import org.talnotia.android.receiver.SubscribeReceiver;
import org.talnotia.android.receiver.UnregisterReceiver;
import org.talnotia.constants.EnumConstants;
import org.talnotia.protocol.InitializeProtocol;
import org.talnotia.protocol.QueryProtocol;
import org.talnotia.protocol.UserInfoGetProtocol;

public class UserInfoFragment extends MainFragment {
    private TextView _textPhone, _textRegistrationTime, _textLastLoginTime, _textOrdersCount, _textWallet;
    private CheckBox _cbSubscribe;

    @Override
    public EnumConstants.FRAGMENT get() {
        return EnumConstants.FRAGMENT.ORDER_USERINFO;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _main = inflater.inflate(R.layout.fragment_userinfo, container, false);

        setUpActivity();

        _textPhone = _main.findViewById(R.id.textPhone);
        _textRegistrationTime = _main.findViewById(R.id.textRegistrationTime);
        _textLastLoginTime = _main.findViewById(R.id.textLastLoginTime);
        _textOrdersCount = _main.findViewById(R.id.textOrdersCount);
        _textWallet = _main.findViewById(R.id.textWallet);
        _cbSubscribe = _main.findViewById(R.id.cbSubscribe);

        _main.findViewById(R.id.btnDelete).setOnClickListener(new BtnClick());

        setUpUserInfo();

        // The listener is attached only after setUpUserInfo, so the initial setChecked does not
        // fire a subscription request.
        _cbSubscribe.setOnCheckedChangeListener(_onCheckedChangeListener);

        return _main;
    }

    private class CustomSocketServerActions implements SocketClientInterfaces.SocketClientActions {

        @Override
        public void onConnected() {
            if (_server != null) {
                _server.send(QueryProtocol.getInitializeQuery(getContext()), true, true);
            }
        }

        @Override
        public void onPositiveResult() {
            // Both results only stop the progress started in connectToServer; the user-info answer
            // also stops it.
            getControllerActivity().stopProgress();
        }

        @Override
        public void onNegativeResult(int resultCode) {
            getControllerActivity().stopProgress();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        _socketServerInterfaces.setSocketClientActions(new UserInfoFragment.CustomSocketServerActions());
        // Answer handlers are keyed by the simple name of the protocol class they handle.
        _socketServerInterfaces.addOnAnsweredFront(InitializeProtocol.class.getSimpleName(), _onUserInfoInitialize);
        _socketServerInterfaces.addOnAnswered(UserInfoGetProtocol.class.getSimpleName(), _onUserInfo);
    }

    @Override
    public void onResume() {
        super.onResume();

        connectToServer();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Only the user-info handler is removed on stop.
        _socketServerInterfaces.removeOnAnswered(UserInfoGetProtocol.class.getSimpleName(), _onUserInfo);
    }

    /**
     * Activity set up
     */
    private void setUpActivity() {
        Order orderActivity = (Order)getActivity();

        if (orderActivity != null) {
            orderActivity.hideBtnAll();
            orderActivity.showBtnBack();
        }
    }

    /**
     * Sets up user info block, using info, stored in the UserInfoHolder
     */
    private void setUpUserInfo() {
        final UserInfoHolder userInfo = getClient().getUserInfo();

        // The phone is set even when no UserInfoHolder is cached; the other fields keep their
        // layout values until a holder exists.
        _textPhone.setText(getClient().getPhone());
        if (userInfo != null) {
            _textRegistrationTime.setText(new DateTimeHolder(userInfo.getRegistrationTime()).getDateTimeString());
            _textLastLoginTime.setText(new DateTimeHolder(userInfo.getLastLoginTime()).getDateTimeString());
            _textOrdersCount.setText(String.valueOf(userInfo.getOrdersCount()));
            // Locale.ENGLISH fixes the decimal point, so credits of 12.5 show as "12.50" whatever
            // the device locale.
            _textWallet.setText(String.format(Locale.ENGLISH, "%.2f", userInfo.getCredits()));

            _cbSubscribe.setChecked(userInfo.isSubscribed());
        }
    }

    /**
     * Starts a new connection to the server and its listener
     */
    private void connectToServer() {
        // A new TCPClient is created on every resume and replaces _server; the progress shown here
        // stays until a connection result or the user-info answer stops it.
        getControllerActivity().startProgress();
        _server = new TCPClient(getControllerActivity(), _socketServerInterfaces, true);
        _server.startListener();
    }

    private class BtnClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            DialogParamsHolder params = new DialogParamsHolder()
                    .setMode(EnumConstants.DIALOG_MODE.SIMPLE_CONFIRM)
                    .setTitle(getString(R.string.title_confirm))
                    .setMessage(getString(R.string.msg_delete_user))
                    .setDrawableResId(R.drawable.ic_dialog_delete)
                    .setPositiveResId(R.string.cancel)
                    .setNegativeResId(R.string.delete)
                    .setOnClickListener(new UserInfoFragment.ConfirmDeleteBtnClick());

            DialogFragmentController.make(params, getFragmentManager()).show();
        }
    }

    private class ConfirmDeleteBtnClick implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                // Delete was chosen; any other button just closes the dialog.
                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();

                    //Unregisters the user
                    new UnregisterReceiver(getControllerActivity(), new UserInfoFragment.OnUnregister()).start();
                    break;
                default:
                    dialog.dismiss();
                    break;
            }
        }
    }

    private class OnUnregister implements SocketClientInterfaces.OnSocketClientAnswered {

        @Override
        public void showResults(SocketClientInterfaces.Answer answer) {
            FragmentActivity activity = getActivity();
            // Whether the fragment is still attached is passed as the second flag to logout.
            Functions.getInstance().logout(activity, activity != null, true);
        }

        @Override
        public void showResultsInBackground(SocketClientInterfaces.Answer answer) {
            // Once unregistered, the device leaves the "client" topic and its Firebase token is
            // revoked.
            FirebaseMessaging.getInstance().unsubscribeFromTopic("client");
            Functions.getInstance().revokeFirebaseToken();
        }
    }

    private SocketClientInterfaces.OnSocketClientAnswered _onUserInfoInitialize = new SocketClientInterfaces.OnSocketClientAnswered() {

        @Override
        public void showResults(SocketClientInterfaces.Answer answer) {
        }

        @Override
        public void showResultsInBackground(SocketClientInterfaces.Answer answer) {
            if (_server != null) {
                _server.setInitialized();
                // After initialization the user-info query is sent; its answer reaches
                // _onUserInfo.
                _server.send(QueryProtocol.getUserInfoGetQuery(), false);
            }
        }
    };

    private SocketClientInterfaces.OnSocketClientAnswered _onUserInfo = new SocketClientInterfaces.OnSocketClientAnswered() {

        @Override
        public void showResults(SocketClientInterfaces.Answer answer) {
            getControllerActivity().stopProgress();
            // Refills the views from the holder; because setChecked uses the stored flag, the
            // checkbox listener sees no difference and sends nothing.
            setUpUserInfo();
        }

        @Override
        public void showResultsInBackground(SocketClientInterfaces.Answer answer) {
        }
    };

    private CompoundButton.OnCheckedChangeListener _onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            UserInfoHolder userInfo = getClient().getUserInfo();

            // A request goes out only when the new state differs from the stored one, so
            // programmatic setChecked calls that match the holder never reach the server.
            if (null != userInfo && userInfo.isSubscribed() != isChecked) {
                SubscribeReceiver subscribeReceiver = new SubscribeReceiver(getControllerActivity(), isChecked, new OnSubscribe());
                subscribeReceiver.start();
            }
        }
    };

    private class OnSubscribe implements SocketClientInterfaces.OnSocketClientAnswered<Boolean> {

        @Override
        public void showResults(SocketClientInterfaces.Answer<Boolean> answer) {
            if (isActive()) {
                // The box is set to the server's answer, so a result different from the user's
                // choice flips it back; isActive guards against updating views of a fragment that
                // is no longer active.
                _cbSubscribe.setChecked(answer.getResult());
            }
        }

        @Override
        public void showResultsInBackground(SocketClientInterfaces.Answer<Boolean> answer) {
            UserInfoHolder userInfo = getClient().getUserInfo();

            if (null != userInfo) {
                // The stored flag is updated to the answer before the push subscription is changed
                // to match.
                userInfo.setSubscribed(answer.getResult());
            }

            Functions.getInstance().subscribe(answer.getResult());
        }
    }
}
