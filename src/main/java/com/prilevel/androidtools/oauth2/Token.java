/*
 * Immutable holder of one access token string, as carried by OAuthToken requests.
 */
package com.prilevel.androidtools.oauth2;

public class Token {
    private final String _accessToken;

    public Token(String accessToken) {
        _accessToken = accessToken;
    }

    public String getAccessToken() {
        return _accessToken;
    }
}
