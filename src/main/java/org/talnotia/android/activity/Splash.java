/*
 * Runs the startup chain: a SafetyNet check, then a one-time language choice and policy
 * acceptance, then a TCP connection whose initialize answer decides the next screen. Preferences
 * read in onCreate set the flags _language, _isShowPolicy and _loginAuto. The dialog callbacks
 * update those flags and save them, so checkLanguage can run again after each step and skip
 * whatever is already done. onStart registers the socket and SafetyNet callbacks and onStop
 * removes them, so the chain restarts whenever the activity becomes visible. A positive server
 * result opens Order with auto-login or Login without it; failures fall back to Login, log out or
 * close.
 */
package org.talnotia.android.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.Toast;

import com.prilevel.androidtools.constants.EnumConstants;
import com.prilevel.androidtools.controller.SafetyNetController;
import com.prilevel.androidtools.helper.ConnectivityHelper;
import com.prilevel.androidtools.holder.DialogParamsHolder;
import com.prilevel.androidtools.network.SocketClientInterfaces;

import org.talnotia.R;
import org.talnotia.android.Functions;
import org.talnotia.android.StaticVariables;
import org.talnotia.android.TCPClient;
import org.talnotia.android.controller.DialogFragmentController;
import org.talnotia.android.holder.SessionHolder;
import org.talnotia.constants.MainConstants;
import org.talnotia.protocol.InitializeProtocol;
import org.talnotia.protocol.QueryProtocol;

public class Splash extends ControllerActivity
{
    /**
     * Created by connectToServer and null until then, which is why the socket callbacks check it
     * before use.
     */
    private TCPClient _server;
    private SafetyNetController _safetyNetController;
    private SharedPreferences _loginPreferences, _settingsPreferences, _policyPreferences;
    /**
     * Shared by every TCPClient this activity creates: onStart attaches the action callbacks and
     * the initialize handler to it, and onStop detaches them.
     */
    private TCPClient.SocketClientInterfaces _socketServerInterfaces =
            new TCPClient.SocketClientInterfaces();
    /**
     * Empty means no language has been chosen yet, which makes checkLanguage show the language
     * dialog.
     */
    private String _language = "";
    private boolean _isShowPolicy = false, _loginAuto = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        _safetyNetController = new SafetyNetController(this,
                Functions.getInstance().getHttpsUrl("/verify/"),
                "YOUR_SAFETY_NET_API_KEY");
        setProgressBar(findViewById(R.id.progressBar));
        _loginPreferences = getSharedPreferences("loginPrefs", MODE_PRIVATE);
        // Must run after _loginPreferences is loaded, because it reads the stored session and
        // loggedIn flag from it.
        setSession();
        // Decides which screen showSplash opens and how the socket callbacks treat the initialize
        // answer and a failed login.
        _loginAuto = _loginPreferences.getBoolean("loginAuto", false);
        _settingsPreferences = getSharedPreferences(
                "settingsPrefs", MODE_PRIVATE);
        _language = _settingsPreferences.getString("language", "");
        _policyPreferences = getSharedPreferences("policyPrefs", MODE_PRIVATE);
        // Stays false until the user accepts the policy dialog, which then saves true under the
        // same key.
        _isShowPolicy = _policyPreferences.getBoolean("policy_", false);
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        // The callbacks are registered before the SafetyNet request so they are in place before
        // that request's result starts the chain.
        _socketServerInterfaces.setSocketClientActions(new CustomSocketServerActions());
        _socketServerInterfaces.addOnAnsweredFront(
                InitializeProtocol.class.getSimpleName(), _onInitialize);
        _safetyNetController.setListener(_onSafetyNetResult);
        // Sent on every onStart, so coming back to this activity, for example from system
        // settings, repeats the whole startup chain.
        _safetyNetController.sendSafetyNetRequest();
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        // Undoes what onStart registered; the initialize handler is removed under the same
        // simple-name key it was added with.
        _safetyNetController.setListener(null);
        _socketServerInterfaces.setSocketClientActions(null);
        _socketServerInterfaces.clearOnAnswered(InitializeProtocol.class.getSimpleName());
    }
    
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event)
    {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
        {
            // Two back presses within exit_period close the activity. The first one only shows a
            // hint and records its time; a second press whose down time falls inside the window
            // stops the listener and finishes. With a period of 2000 ms, presses at 0 and 1500 ms
            // exit, while presses at 0 and 2500 ms only re-arm the hint.
            if ((event.getDownTime() - _lastPressedTime) <
                    getResources().getInteger(R.integer.exit_period))
            {
                if(_server != null) _server.stopListener();
                finish();
            }
            else
            {
                Toast.makeText(this, getString(R.string.msg_exit), Toast.LENGTH_SHORT).show();
                _lastPressedTime = event.getEventTime();
            }
            // Back is consumed in both branches, so the default back handling never runs here.
            return true;
        }
        return false;
    }
    
    private SafetyNetController.OnSafetyNetResult _onSafetyNetResult =
            new SafetyNetController.OnSafetyNetResult()
    {
        @Override
        public void onSuccess(EnumConstants.VERIFY_STATUS verifyStatus)
        {
            // The verify status is stored globally before the dialog chain continues.
            StaticVariables.setVerifyStatus(verifyStatus);
            checkLanguage();
        }
        
        @Override
        public void onFailure()
        {
            // Any SafetyNet failure ends startup with a toast, and the activity closes.
            Toast.makeText(Splash.this, R.string.error_unknown, Toast.LENGTH_SHORT).show();
            finish();
        }
    };
    
    /**
     * Picks the next startup step from the flags: the language dialog while _language is empty,
     * then the policy dialog until it is accepted, then the connection. The dialog handlers call
     * back into this method or into connectToServer, so each step runs only once its prerequisite
     * is met.
     */
    private void checkLanguage()
    {
        if(_language.length() == 0)
            DialogFragmentController.make(new DialogParamsHolder()
                            .setMode(org.talnotia.constants.EnumConstants.DIALOG_MODE.SELECT_LANGUAGE)
                            .setTitle(getString(R.string.title_language))
                            .setItemOnClickListener(_languageItemClick)
                            .setOnClickListener(_languageBtnClick),
                    getSupportFragmentManager()).show();
        else if(!_isShowPolicy) DialogFragmentController.make(new DialogParamsHolder()
                        .setMode(org.talnotia.constants.EnumConstants.DIALOG_MODE.POLICY)
                        .setOnClickListener(_policyBtnClick),
                getSupportFragmentManager()).show();
        else connectToServer();
    }
    
    private DialogInterface.OnClickListener _languageItemClick =
            new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // Only records the choice; nothing is saved until the positive button. which indexes
            // SUPPORTED_LOCALES, so the dialog items must be listed in the same order.
            _language = MainConstants.SUPPORTED_LOCALES[which];
        }
    };
    
    private DialogInterface.OnClickListener _languageBtnClick =
            new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            switch (which)
            {
                case DialogInterface.BUTTON_POSITIVE:
                    // A positive press with no item picked keeps the dialog open and shows a
                    // toast; any other button closes the activity.
                    if (_language != null && _language.length() > 0)
                    {
                        dialog.dismiss();
                        SharedPreferences.Editor ed = _settingsPreferences.edit();
                        ed.putString("language", _language);
                        // commit writes synchronously before changeLanguage runs. checkLanguage
                        // then sees a non-empty _language and moves on to the policy step.
                        ed.commit();
                        Functions.getInstance().changeLanguage(getBaseContext());
                        checkLanguage();
                    }
                    else Toast.makeText(Splash.this, getString(R.string.msg_must_select_language),
                            Toast.LENGTH_SHORT).show();
                    break;
                default:
                    finish();
                    break;
            }
        }
    };
    
    private DialogInterface.OnClickListener _policyBtnClick =
            new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            switch (which)
            {
                case DialogInterface.BUTTON_POSITIVE:
                    dialog.dismiss();
                    // The field is set as well as the preference, so a later checkLanguage in this
                    // activity skips the policy dialog without reading preferences again.
                    _isShowPolicy = true;
                    SharedPreferences.Editor ed = _policyPreferences.edit();
                    ed.putBoolean("policy_", true);
                    ed.commit();
                    connectToServer();
                    break;
                default:
                    finish();
                    break;
            }
        }
    };
    
    private void connectToServer()
    {
        // Set before the network check, so it is set even when no connection is started.
        getClient().setNeedData(true);
        // When offline, the internet dialog is shown and no client is created. Startup goes on
        // only when onStart runs again.
        if(isConnectingToInternet())
        {
            // A new start replaces the client of an earlier one, which is stopped first.
            if (_server != null) _server.stopListener();
            _server = new TCPClient(this, _socketServerInterfaces, true);
            _server.startListener();
        }
    }
    
    /**
     * Socket lifecycle callbacks: a connection sends the initialize query, and the positive or
     * negative outcome decides where startup goes.
     */
    private class CustomSocketServerActions implements SocketClientInterfaces.SocketClientActions
    {
        @Override
        public void onConnected()
        {
            // send initial data
            if (_server != null) _server.send(QueryProtocol.getInitializeQuery(Splash.this), false,
                    true);
        }
        
        @Override
        public void onPositiveResult()
        {
            // hide the progress dialog
            stopProgress();
            // start new activity
            showSplash();
        }
        
        @Override
        public void onNegativeResult(int result)
        {
            // hide the progress dialog
            stopProgress();
            
            // failed automatic login
            if (_loginAuto && _server != null && !_server.isShowError())
            {
                // An auto-login failure that showed no error becomes a normal start: clearing
                // _loginAuto and the phone makes showSplash open Login instead of Order.
                _loginAuto = false;
                getClient().setPhone("");
                showSplash();
            }
            else
            {
                // The code is read from the client state, not from the result argument passed in;
                // any code other than 11 or 20 just closes the activity.
                if(getClient().getResult() == 11 ||
                        getClient().getResult() == 20)
                    // logout on these result codes
                    Functions.getInstance().logout(Splash.this, true, false);
                else finish();
            }
        }
    }
    
    /**
     * Waits sleep_time_splash, then opens Order if _loginAuto is still set, otherwise Login. The
     * flag is read when the delay ends, so a flag cleared during the wait leads to Login.
     */
    private void showSplash()
    {
        // show application's splash screen for a moment
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                Intent intent;
                // user has been already logged in
                if (_loginAuto)
                    intent = new Intent(Splash.this, Order.class);
                else // user needs to log in
                    intent = new Intent(Splash.this, Login.class);
                // If the client has terminated, no screen is started, but the activity still
                // finishes.
                if (!_server.isTerminated()) startActivity(intent);
                finish();
                // Applied right after finish, so the closing splash uses the fade animations.
                overridePendingTransition(R.anim.splash_fade_in, R.anim.splash_fade_out);
            }
        }, getResources().getInteger(R.integer.sleep_time_splash));
    }
    
    /**
     * Registered in onStart under InitializeProtocol's simple name. Only the background step does
     * any work; the UI step is empty.
     */
    private SocketClientInterfaces.OnSocketClientAnswered _onInitialize =
            new SocketClientInterfaces.OnSocketClientAnswered()
    {
        @Override
        public void showResultsInBackground(SocketClientInterfaces.Answer answer)
        {
            // For auto-login, the stored username becomes the client's phone and errors are turned
            // off. That later lets onNegativeResult fall back to Login without an error.
            if(_loginAuto && _server != null)
            {
                getClient().setPhone(_loginPreferences.getString("username", ""));
                _server.setShowError(false);
                _server.setInitialized();
            }
        }
        
        @Override
        public void showResults(SocketClientInterfaces.Answer answer)
        {
        }
    };
    
    
    /**
     * Returns the connectivity state and, when offline, also shows the internet alert;
     * connectToServer goes on only on true.
     */
    private boolean isConnectingToInternet()
    {
        boolean connected = ConnectivityHelper.isNetworkConnected(
                getApplicationContext());
        if(!connected)
        {
            DialogParamsHolder params = new DialogParamsHolder()
                    .setMode(org.talnotia.constants.EnumConstants.DIALOG_MODE.CUSTOM_ALERT)
                    .setTitle(getString(R.string.title_internet))
                    .setMessage(getString(R.string.msg_internet))
                    .setStatus(false)
                    .setOnClickListener(_internetDialogBtnClick);
            DialogFragmentController.make(params,
                    getSupportFragmentManager()).show();
        }
        return connected;
    }
    
    private DialogInterface.OnClickListener _internetDialogBtnClick =
            new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            switch (which)
            {
                // Positive opens system settings; returning from there runs onStart and the
                // startup chain again. Any other button closes the activity.
                case DialogInterface.BUTTON_POSITIVE:
                    dialog.dismiss();
                    // system settings
                    startActivity(new Intent(Settings.ACTION_SETTINGS));
                    break;
                default:
                    finish();
                    break;
            }
        }
    };
    
    /**
     * Restores the session only when loggedIn is true and a session string is stored; in every
     * other case it calls logout instead.
     */
    private void setSession()
    {
        String session = _loginPreferences.getString("session", null);
        // user already logged in
        if (_loginPreferences.getBoolean(
                "loggedIn", false) &&
                session != null) getClient().setSession(new SessionHolder(session));
        else Functions.getInstance().logout(this, true, false);
    }
}
