/*
 * Runs a two-step phone login. The first step takes a phone number and checks it with reCAPTCHA,
 * unless the app is already verified and the number starts with +370. It then starts the SMS
 * Retriever, opens a TCPClient and sends a register query; on success it stores the number and
 * switches to a fragment built with the password type. In password mode the user enters a numeric
 * code, typed or read from an SMS, which is hashed and sent in a login query; on success the
 * session is saved and Order opens. Connection callbacks are registered in onStart and cleared by
 * the base class's onStop.
 */
package org.talnotia.android.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.prilevel.androidtools.controller.ReCaptchaController;
import com.prilevel.androidtools.helper.KeyboardHelper;
import com.prilevel.androidtools.network.SocketClientInterfaces;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.talnotia.R;
import org.talnotia.android.Functions;
import org.talnotia.android.SmsPasswordReceiver;
import org.talnotia.android.StaticVariables;
import org.talnotia.android.TCPClient;
import org.talnotia.android.activity.Order;
import org.talnotia.android.holder.SessionHolder;
import org.talnotia.constants.EnumConstants;
import org.talnotia.db.MainDBAdapter;
import org.talnotia.protocol.InitializeProtocol;
import org.talnotia.protocol.QueryProtocol;

public class LoginFragment extends MainFragment {
    /**
     * An empty array used only as the monitor for registering and unregistering the SMS receiver.
     */
    private final Object[] _lock = {};

    private ReCaptchaController _reCaptchaController;
    private SmsRetrieverClient _smsRetrieverClient;

    private BroadcastReceiver _passwordReceiver;

    private TextView _textView;
    private EditText _editText;
    private SharedPreferences _loginPreferences;

    /**
     * In password mode this comes from the saved "username" preference, which the first step
     * writes before it switches.
     */
    private String _username = "";
    private String _password = "";

    private EnumConstants.LOGIN_TYPE _type = EnumConstants.LOGIN_TYPE.USERNAME;

    /**
     * Only a positive result for this app's own package name continues; anything else shows a
     * connection error and stops there.
     */
    private ReCaptchaController.OnResult _onResult = (packageId, result) -> {
        if (getControllerActivity().getPackageName().equals(packageId) && result) {
            doRegister();
        } else {
            Toast.makeText(getContext(), R.string.error_cannot_connect, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Runs once the retriever start task finishes, without checking whether it succeeded, and only
     * then creates a new TCPClient and starts its listener; the CustomSocketServerActions
     * callbacks carry the flow from there.
     */
    private OnCompleteListener<Void> _onStartSmsRetriever = task -> {
        _server = new TCPClient(getControllerActivity(), _socketServerInterfaces, true);
        _server.startListener();
    };

    private SmsPasswordReceiver.OnPasswordReceived _onPasswordReceived = new SmsPasswordReceiver.OnPasswordReceived() {
        @Override
        public void onPasswordReceived(String password) {
            // SMS codes are ignored on the username step and once the fragment is no longer
            // active.
            if (isActive() && _type == EnumConstants.LOGIN_TYPE.PASSWORD) {
                _editText.setText(password);
                _editText.setSelection(password.length());

                // An SMS code goes straight to doLogin, skipping the isCorrectData check that the
                // button applies.
                doLogin();
            }
        }
    };

    @Override
    public EnumConstants.FRAGMENT get() {
        return EnumConstants.FRAGMENT.LOGIN1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _main = inflater.inflate(R.layout.fragment_login, container, false);

        if (getArguments() != null) {
            // The "type" argument is an ordinal into LOGIN_TYPE, so it must be in range;
            // changeFragment writes PASSWORD's ordinal, and a missing key falls back to USERNAME.
            _type = EnumConstants.LOGIN_TYPE.values()[getArguments().getInt("type", EnumConstants.LOGIN_TYPE.USERNAME.ordinal())];
        } else {
            _type = EnumConstants.LOGIN_TYPE.USERNAME;
        }

        _textView = _main.findViewById(R.id.textView);
        _editText = _main.findViewById(R.id.editText);

        _loginPreferences = getControllerActivity().getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);

        // Read in both modes: in username mode it prefills the field, and in password mode it is
        // the name sent with the login query.
        _username = _loginPreferences.getString("username", "");

        Button btnSubmit = _main.findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(new BtnOnClickListener());

        checkFragmentType();

        // doRegister uses this client, so registration can only start after the view is created.
        _smsRetrieverClient = SmsRetriever.getClient(requireActivity());

        return _main;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver lives from start to stop, so SMS codes are only handled while the fragment
        // is started.
        registerReceiver();

        // These replace whatever the shared socket interfaces held; MainFragment.onStop clears
        // both the actions and the initialize listeners, so they must be set again on each start.
        _socketServerInterfaces.setSocketClientActions(new CustomSocketServerActions());
        _socketServerInterfaces.addOnAnsweredFront(InitializeProtocol.class.getSimpleName(), _onInitialize);
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterReceiver();

        if (_reCaptchaController != null) {
            // Detaching the listener keeps a late reCAPTCHA result from reaching a stopped
            // fragment.
            _reCaptchaController.setListener(null);
        }
    }

    private class BtnOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (isCorrectData()) {
                doLogin();
            }
        }
    }

    private void checkFragmentType() {
        if (_type == EnumConstants.LOGIN_TYPE.PASSWORD) {
            _textView.setText(R.string.text_password);
            _editText.setHint("");
            _editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            _textView.setText(R.string.text_login);
            _editText.setHint(R.string.hint_login);
            _editText.setInputType(InputType.TYPE_CLASS_PHONE);

            // A saved number wins; otherwise the field starts with the literal +370 prefix.
            if (_username.length() > 0) {
                _editText.setText(_username);
            } else {
                _editText.setText("+370");
            }
        }
        _editText.setSelection(_editText.getText().length());
    }

    private void doLogin() {
        if (_type == EnumConstants.LOGIN_TYPE.PASSWORD) {
            KeyboardHelper.hideKeyboard(getActivity());

            // The typed code is MD5-hashed and hex-encoded into a 32-character lowercase string,
            // which _onInitialize sends in place of the code.
            _password = new String(Hex.encodeHex(DigestUtils.md5(_editText.getText().toString())));

            getControllerActivity().startProgress();

            // The login query is not sent here; it follows the server's initialize answer, in
            // _onInitialize.
            _server = new TCPClient(getControllerActivity(), _socketServerInterfaces, true);
            _server.startListener();
        } else {
            KeyboardHelper.hideKeyboard(getActivity());

            _username = _editText.getText().toString();
            // The number is stored on the shared client holder before any verification runs.
            getClient().setPhone(_username);

            // reCAPTCHA is skipped only when both conditions hold; a +370 number with any other
            // status, or any other number, goes through doReCaptcha.
            if (StaticVariables.getVerifyStatus() == com.prilevel.androidtools.constants.EnumConstants.VERIFY_STATUS.OK &&
                    _username.startsWith("+370")) {
                doRegister();
            } else {
                doReCaptcha();
            }
        }
    }

    private void doRegister() {
        // Progress starts here and is stopped in onNegativeResult.
        getControllerActivity().startProgress();

        Task<Void> task = _smsRetrieverClient.startSmsRetriever();
        task.addOnCompleteListener(_onStartSmsRetriever);
    }

    private void doReCaptcha() {
        final FragmentActivity activity = requireActivity();

        SafetyNet.getClient(activity).verifyWithRecaptcha("YOUR_RECAPTCHA_SITE_KEY")
                .addOnSuccessListener(activity,
                        response -> {
                            // An empty token ends the flow with no message.
                            if (!response.getTokenResult().isEmpty()) {
                                // The controller checks the token and reports through _onResult;
                                // onStop clears its listener.
                                _reCaptchaController = new ReCaptchaController(activity, _onResult, "YOUR_RECAPTCHA_SECRET_KEY");

                                _reCaptchaController.execute(response.getTokenResult());
                            }
                        })
                .addOnFailureListener(activity, e -> {
                    if (e instanceof ApiException) {
                        // An error occurred when communicating with the
                        // reCAPTCHA service.
                        ApiException apiException = (ApiException) e;
                        int statusCode = apiException.getStatusCode();
                        Log.d(LoginFragment.this.get().name(), "Error message: " +
                                CommonStatusCodes.getStatusCodeString(statusCode));
                    } else {
                        // A different, unknown type of error occurred.
                        Log.d(LoginFragment.this.get().name(), "Unknown type of error: " + e.getMessage());
                    }

                    // Every failure, of either kind, ends with the same toast.
                    Toast.makeText(activity, R.string.error_cannot_connect, Toast.LENGTH_SHORT).show();
                });
    }

    private boolean isCorrectData() {
        if (_type == EnumConstants.LOGIN_TYPE.PASSWORD) {
            // Validation is delegated to Functions, which is passed the field itself.
            return Functions.getInstance().checkPassword(getActivity(), _editText);
        } else {
            return Functions.getInstance().checkUsername(getActivity(), _editText);
        }
    }

    private void changeFragment() {
        Bundle b = new Bundle();
        // The new fragment reads this as its mode in onCreateView.
        b.putInt("type", EnumConstants.LOGIN_TYPE.PASSWORD.ordinal());

        // The LOGIN2 fragment is built with the bundle and then shown in place of this one.
        Fragment f = _fragmentController.getFragment(getControllerActivity(), EnumConstants.FRAGMENT.LOGIN2, b, true, false);
        _fragmentController.changeFragment(getControllerActivity(), f, EnumConstants.FRAGMENT.LOGIN2, true);
    }

    private void registerReceiver() {
        synchronized (_lock) {
            // The null check makes repeated starts register only a single receiver.
            if (_passwordReceiver == null) {
                _passwordReceiver = new SmsPasswordReceiver(_onPasswordReceived);
                requireActivity().registerReceiver(_passwordReceiver, new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION));
            }
        }
    }

    private void unregisterReceiver() {
        synchronized (_lock) {
            if (_passwordReceiver != null) {
                requireActivity().unregisterReceiver(_passwordReceiver);
                // Cleared so that the next start registers a new receiver and a second stop does
                // not unregister twice.
                _passwordReceiver = null;
            }
        }
    }

    /**
     * The login or register query is sent from showResultsInBackground, so it always follows the
     * initialize handshake.
     */
    private SocketClientInterfaces.OnSocketClientAnswered<?> _onInitialize = new SocketClientInterfaces.OnSocketClientAnswered() {
        @Override
        public void showResultsInBackground(SocketClientInterfaces.Answer answer) {
            if (_type == EnumConstants.LOGIN_TYPE.PASSWORD) {
                if (_server != null) {
                    // _server is null once the fragment has stopped, and then no query is sent.
                    _server.setInitialized();
                    _server.send(QueryProtocol.getLoginQuery(_username, _password), false);
                }

            } else {
                if (_server != null) {
                    _server.setInitialized();
                    _server.send(QueryProtocol.getRegisterQuery(_username), false);
                }

                // On the register step the local users table is emptied.
                MainDBAdapter.getInstance(getContext()).deleteRecords("users");
            }
        }

        @Override
        public void showResults(SocketClientInterfaces.Answer answer) {
        }
    };

    private class CustomSocketServerActions implements SocketClientInterfaces.SocketClientActions {
        @Override
        public void onConnected() {
            if (_server != null) {
                // The first message on each connection is the initialize query, and its answer
                // triggers _onInitialize.
                _server.send(QueryProtocol.getInitializeQuery(getContext()), true, true);
            }
        }

        @Override
        public void onPositiveResult() {
            if (_type == EnumConstants.LOGIN_TYPE.PASSWORD) {
                // When the server gave no session, the fragment controller goes back instead of
                // opening Order.
                SessionHolder session = getClient().getSession();
                if (session != null) {
                    SharedPreferences.Editor e = _loginPreferences.edit();
                    e.putString("session", session.getSession());
                    e.putBoolean("loginAuto", true);
                    e.putBoolean("loggedIn", true);
                    // commit writes synchronously, so the session is stored before Order starts.
                    e.commit();

                    Intent order = new Intent(getActivity(), Order.class);
                    startActivity(order);
                    // Finishing this activity leaves Order in place of the login screens.
                    getControllerActivity().finish();
                } else {
                    _fragmentController.backFragment(getControllerActivity(), true);
                }
            } else {
                SharedPreferences.Editor e = _loginPreferences.edit();
                e.putString("username", _username);
                e.commit();

                // The stored number is what the password step reads back as _username.
                changeFragment();
            }
        }

        @Override
        public void onNegativeResult(int request) {
            // Progress stops on failure in both modes; the password step also goes back to the
            // previous fragment.
            getControllerActivity().stopProgress();

            if (_type == EnumConstants.LOGIN_TYPE.PASSWORD) {
                _fragmentController.backFragment(getControllerActivity(), true);
            }
        }
    }
}
