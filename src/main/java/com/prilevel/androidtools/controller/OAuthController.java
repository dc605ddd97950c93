package com.prilevel.androidtools.controller;

import android.accounts.AuthenticatorException;
import android.content.Context;

import com.prilevel.androidtools.oauth2.OAuthException;
import com.prilevel.androidtools.oauth2.Token;

import io.reactivex.Single;

/**
 * Token refresh for OAuthToken requests. No refresh token is held (the app sends no OAuth
 * requests), so isRefreshToken() is false and a refresh fails with OAuthException.
 */
public class OAuthController {

    private static OAuthController _instance;

    public static synchronized OAuthController getInstance() {
        if (_instance == null) _instance = new OAuthController();
        return _instance;
    }

    public boolean isRefreshToken() {
        return false;
    }

    public Single<Token> refreshAccessToken(Context context) {
        return Single.error(new OAuthException(new AuthenticatorException()));
    }
}
