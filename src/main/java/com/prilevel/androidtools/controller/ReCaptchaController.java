/*
 * Sends the stored secret key and a caller's token as a form POST, then maps the JSON answer to
 * two values for the listener. The listener is looked up only when the answer arrives, so
 * setListener, or setting a null listener to drop the result, also affects a check already
 * running.
 */
package com.prilevel.androidtools.controller;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.prilevel.androidtools.R;
import com.prilevel.androidtools.tools.Functions;
import com.prilevel.androidtools.tools.JsonFunctions;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.net.URLEncoder;

/**
 * Checks a reCAPTCHA token with Google's siteverify endpoint and tells the listener, on the main
 * thread, the package name the token was issued to and whether it passed.
 */
public class ReCaptchaController {

    private static final String URL = "https://www.google.com/recaptcha/api/siteverify";

    public interface OnResult {
        void onResult(String packageName, boolean success);
    }

    private OnResult _listener;
    private final String _secretKey;
    private final int _timeout;

    public ReCaptchaController(Activity activity, OnResult listener, String secretKey) {
        _listener = listener;
        _secretKey = secretKey;
        // Read once from resources and passed to getHttpPost, which uses it in milliseconds for
        // both connecting and reading.
        _timeout = activity.getResources().getInteger(R.integer.http_timeout);
    }

    public void setListener(OnResult listener) {
        _listener = listener;
    }

    /**
     * The post runs on a new thread. A failed post (null) reaches onError.
     */
    public void execute(String token) {
        // defer runs the encoding and the post at subscription, so both happen on the new thread;
        // a checked encoding exception there, or Single.just refusing null, becomes onError.
        Single.defer(() -> Single.just(Functions.getInstance().getHttpPost(URL,
                "secret=" + URLEncoder.encode(_secretKey, "UTF-8") + "&response=" + URLEncoder.encode(token, "UTF-8"), _timeout)))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {}

                    @Override
                    public void onSuccess(String response) {
                        JsonObject obj = JsonFunctions.getJsonObject(response);
                        if (_listener != null) _listener.onResult(JsonFunctions.getString(obj, "apk_package_name"), JsonFunctions.getBoolean(obj, "success"));
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Every failure is reported as an empty package name and false, the same
                        // as a rejected token, so the listener cannot tell them apart.
                        if (_listener != null) _listener.onResult("", false);
                    }
                });
    }
}
