package com.prilevel.androidtools.oauth2;

/**
 * A request was refused for its token (HTTP 401).
 */
public class OAuthException extends Exception {
    public OAuthException(Throwable cause) {
        super(cause);
    }
}
