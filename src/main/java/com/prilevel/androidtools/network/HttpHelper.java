/*
 * Wraps a shared OkHttp client to run HttpRequest objects and hand their bodies to an HttpAnswer
 * parser. get blocks for the parsed result, while call subscribes the answer itself. Both use
 * getQuery's pipeline, which runs the request after an optional delay on a new thread. When a 401
 * comes back for an OAuthToken request and refresh is enabled, the pipeline refreshes the token
 * and retries once, then parses and reports the result on the main thread. With gzip enabled, an
 * interceptor compresses request bodies and decompresses responses. A process-wide instance is
 * held in a static field set through setInstance.
 */
package com.prilevel.androidtools.network;

import android.accounts.AuthenticatorException;
import android.content.Context;

import com.prilevel.androidtools.R;
import com.prilevel.androidtools.controller.OAuthController;
import com.prilevel.androidtools.interfaces.HttpRequest;
import com.prilevel.androidtools.interfaces.oauth.OAuthToken;
import com.prilevel.androidtools.oauth2.OAuthException;
import com.prilevel.androidtools.oauth2.Token;
import com.prilevel.androidtools.tools.Locker;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.exceptions.CompositeException;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.GzipSink;
import okio.GzipSource;
import okio.Okio;

public class HttpHelper {

    /**
     * This stays null until setInstance is called; getInstance does not create one.
     */
    private static HttpHelper _instance;

    public static HttpHelper getInstance() {
        return _instance;
    }

    public static void setInstance(HttpHelper httpHelper) {
        _instance = httpHelper;
    }

    private final OkHttpClient _okHttpClient;
    private boolean _isGzip;

    public HttpHelper(Context context) {
        this(context, true);
    }

    public HttpHelper(Context context, boolean enableGzip) {
        // This flag must be set before the client is built, because getHttpClientBuilder reads it
        // to decide whether to add the gzip interceptor.
        _isGzip = enableGzip;
        _okHttpClient = getHttpClientBuilder(context).build();
    }

    /**
     * Blocks the calling thread until the query ends and returns the parsed value. On any error,
     * including a failed parse or a failed token refresh, it prints the stack trace and returns
     * null.
     */
    public <T> T get(Context context, HttpRequest request, HttpAnswer<T> answer, int delay) {
        try {
            return getQuery(context, request, answer, delay, null).blockingGet();
        }  catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public <T> T get(Context context, HttpRequest request, HttpAnswer<T> answer) {
        return get(context, request, answer, 0);
    }

    public <T> void call(Context context, HttpRequest request, HttpAnswer<T> answer, int delay, Locker locker) {
        // The answer is subscribed directly, so it receives the parsed value or the error on the
        // main thread. lock is called after subscribing, and the pipeline's doFinally unlocks the
        // same locker when the query ends.
        getQuery(context, request, answer, delay, locker).subscribe(answer);
        if(locker != null) locker.lock();
    }

    public <T> void call(Context context, HttpRequest request, HttpAnswer<T> answer, Locker locker) {
        call(context, request, answer, 0, locker);
    }

    public <T> void call(Context context, HttpRequest request, HttpAnswer<T> answer, int delay) {
        call(context, request, answer, delay, null);
    }

    public <T> void call(Context context, HttpRequest request, HttpAnswer<T> answer) {
        call(context, request, answer, null);
    }

    private <T>Single<T> getQuery(Context context, HttpRequest request, HttpAnswer<T> answer, int delay, Locker locker) {
        // defer makes executeQuery run at subscription time rather than when the Single is built.
        // Because of delaySubscription, that is on the timer's new thread, not the caller's.
        return Single.defer(() -> Single.just(executeQuery(context, request)))
                .onErrorResumeNext(error -> {
                    // Only an OAuth failure, alone or inside a CompositeException, with refresh
                    // enabled triggers one refresh and retry. Errors from the retry are not caught
                    // again, so a second 401 reaches the answer as an error.
                    if (isOAuth(error) && OAuthController.getInstance().isRefreshToken()) {
                        return refreshTokenAndExecuteQuery(context, request);
                    } else {
                        return Single.error(error);
                    }
                })
                .map(answer::parser)
                .doOnSuccess(answer::doOnSuccess)
                .doFinally(() -> {if(locker != null) locker.unlock();})
                // A Single timer: the timed delaySubscription may dispose its timer from the subscribing
                // thread while the query runs on it, which interrupts the call.
                .delaySubscription(Single.timer(delay, TimeUnit.MILLISECONDS, Schedulers.newThread()))
                .observeOn(AndroidSchedulers.mainThread());
    }

    public OkHttpClient.Builder getHttpClientBuilder(Context context) {
        // One value from the http_timeout resource, in milliseconds, is used for the connect, read
        // and write timeouts.
        int timeout = context.getResources().getInteger(R.integer.http_timeout);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(timeout, TimeUnit.MILLISECONDS);
        builder.readTimeout(timeout, TimeUnit.MILLISECONDS);
        builder.writeTimeout(timeout, TimeUnit.MILLISECONDS);
        if (_isGzip) {
            builder.addInterceptor(new GzipRequestInterceptor());
        }
        return builder;
    }

    private String executeQuery(Context context, HttpRequest request) throws Exception {
        // FirebasePerfOkHttpClient.execute runs the call synchronously while recording it for
        // Firebase Performance Monitoring.
        Response response = FirebasePerfOkHttpClient.execute(_okHttpClient.newCall(getRequest(request)));
        // A 401 on an OAuthToken request closes the response and throws OAuthException, which
        // feeds getQuery's refresh path. Any other status, for example 500, still returns its body
        // as the result.
        if (response.code() == 401 && isOAuth(request)) {
            response.close();
            throw new OAuthException(new AuthenticatorException());
        } else {
            return response.body().string();
        }
    }

    private Single<String> refreshTokenAndExecuteQuery(Context context, HttpRequest request) {
        // The refreshed token is not passed along; the retried request reads its token again
        // through getToken in addAuthorization.
        return OAuthController.getInstance().refreshAccessToken(context).map(token -> executeQuery(context, request));
    }

    private boolean isOAuth(HttpRequest request) {
        return request instanceof OAuthToken;
    }

    private boolean isOAuth(Throwable error) {
        if (error instanceof OAuthException) {
            return true;
        } else if (error instanceof CompositeException) {
            for (Throwable err : ((CompositeException)error).getExceptions()) {
                if (err instanceof OAuthException) return true;
            }
        }
        return false;
    }

    private Request getRequest(HttpRequest request) {
        // The request's own headers are applied first. The fixed cache-control value then replaces
        // any the request set, because header replaces rather than adds.
        Request.Builder builder = new Request.Builder()
                .headers(request.getHeaders())
                .header("cache-control", "no-cache");
        if (_isGzip) {
            // Setting Accept-Encoding by hand turns off OkHttp's transparent gzip decoding, so
            // GzipRequestInterceptor decompresses responses itself.
            builder.header("Accept-Encoding", "gzip");
        }
        addAuthorization(request, builder);
        // Only POST sends a body; every other method is sent as a GET with no body.
        if (request.getMethod() == HttpRequest.METHOD.POST) {
            builder.url(request.getUrl()).post(request.getRequest());
        } else {
            builder.url(request.getUrl()).get();
        }
        return builder.build();
    }

    private void addAuthorization(HttpRequest request, Request.Builder builder) {
        if (isOAuth(request)) {
            Token token = ((OAuthToken)request).getToken();
            // Without a token or an access token, the request goes out with no authorization
            // header, and a resulting 401 takes the refresh path.
            if (token != null && token.getAccessToken() != null) {
                builder.header("authorization", "Bearer " + token.getAccessToken());
            }
        }
    }

    /**
     * Application interceptor that gzips outgoing bodies not already encoded and decodes any
     * response that carries a Content-Encoding header.
     */
    private static class GzipRequestInterceptor implements Interceptor {

        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            Request originalRequest = chain.request();
            Request compressedRequest;
            // Requests with no body, or with Content-Encoding already set, pass through unchanged,
            // so a body is never compressed twice.
            if (originalRequest.body() != null && originalRequest.header("Content-Encoding") == null) {
               compressedRequest = originalRequest.newBuilder()
                        .header("Accept-Encoding", "gzip")
                        .header("Content-Encoding", "gzip")
                        .method(originalRequest.method(), compress(originalRequest.body()))
                        .build();
            } else {
                compressedRequest = originalRequest;
            }
            Response response = chain.proceed(compressedRequest);
            // Decoding is applied whenever Content-Encoding is present, whatever its value.
            if (response.body() != null && response.header("Content-Encoding") != null) {
                response = response.newBuilder()
                        .header("Content-Encoding", "gzip")
                        .body(decompress(response.body()))
                        .build();
            }
            return response;
        }

        /**
         * Wraps the body so that compression happens while OkHttp writes it; the unknown length of
         * -1 makes OkHttp send the body chunked.
         */
        private RequestBody compress(final RequestBody body) {
            return new RequestBody() {
                @Override
                public MediaType contentType() {
                    return body.contentType();
                }
                @Override
                public long contentLength() {
                    return -1; // We don't know the compressed length in advance!
                }
                @Override
                public void writeTo(BufferedSink sink) throws IOException {
                    BufferedSink gzipSink = Okio.buffer(new GzipSink(sink));
                    body.writeTo(gzipSink);
                    // Closing the gzip sink finishes the deflate stream and writes the gzip
                    // trailer; without it the server would receive a truncated body.
                    gzipSink.close();
                }
            };
        }

        private ResponseBody decompress(final ResponseBody body) {
            return new ResponseBody() {
                @Override
                public MediaType contentType() {
                    return body.contentType();
                }
                @Override
                public long contentLength() {
                    return -1; // We don't know the decompressed length in advance!
                }
                @Override
                public BufferedSource source() {
                    // The source is decompressed as it is read, so parsers reading the body get
                    // plain bytes.
                    return Okio.buffer(new GzipSource(body.source()));
                }
            };
        }

    }

}
