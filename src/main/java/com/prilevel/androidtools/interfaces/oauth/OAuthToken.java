package com.prilevel.androidtools.interfaces.oauth;

import com.prilevel.androidtools.oauth2.Token;

/**
 * A request that HttpHelper sends with the bearer token it carries.
 */
public interface OAuthToken {
    Token getToken();
}
