/*
 * Describes one HTTP call: its URL, method, headers and body, which the runner reads to build it.
 */
package com.prilevel.androidtools.interfaces;

import okhttp3.Headers;
import okhttp3.RequestBody;

/**
 * A request that HttpHelper runs.
 */
public interface HttpRequest {

    enum METHOD {
        GET,
        POST
    }

    String getUrl();

    METHOD getMethod();

    Headers getHeaders();

    RequestBody getRequest();
}
