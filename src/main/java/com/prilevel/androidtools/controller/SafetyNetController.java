/*
 * Requests a SafetyNet attestation for the host app and turns the outcome into a VERIFY_STATUS for
 * a listener. sendSafetyNetRequest builds and stores a nonce, then asks the attestation client for
 * a signed JWS. On success that JWS is posted to the configured URL on a new thread, and the reply
 * is checked on the main thread against the stored nonce and the app's package name. Attestation
 * failures show a toast; attestation failures and HTTP failures both call the listener's
 * onFailure. The listener is optional, and with none set the results are dropped.
 */
package com.prilevel.androidtools.controller;

import android.app.Activity;
import android.widget.Toast;

import com.prilevel.androidtools.R;
import com.prilevel.androidtools.constants.EnumConstants;
import com.prilevel.androidtools.tools.Functions;
import com.prilevel.androidtools.tools.JsonFunctions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.JsonObject;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;

public class SafetyNetController {

    /**
     * SecureRandom supplies the 24 random bytes that open each nonce.
     */
    private final Random _random = new SecureRandom();

    public interface OnSafetyNetResult {
        void onSuccess(EnumConstants.VERIFY_STATUS status);
        void onFailure();
    }

    private Activity _activity;
    private String _url;
    private String _apiKey;
    private int _timeout;
    private OnSafetyNetResult _listener;
    /**
     * Holds the nonce of the latest request. verify compares the server's echo against it, so
     * calling sendSafetyNetRequest again before an earlier reply arrives makes that reply fail the
     * check.
     */
    private byte[] _nonce;

    public void setListener(OnSafetyNetResult listener) {
        _listener = listener;
    }

    public SafetyNetController(Activity activity, String url, String apiKey) {
        _activity = activity;
        _url = url;
        _apiKey = apiKey;
        // The timeout comes from the http_timeout integer resource and is passed to each POST made
        // by execute.
        _timeout = activity.getResources().getInteger(R.integer.http_timeout);
    }

    public void sendSafetyNetRequest() {
        String fp = Functions.getInstance().getFingerprint(_activity);
        // The fingerprint plus the current time in milliseconds are appended after the random
        // bytes, so each nonce differs even on the same device.
        _nonce = getRequestNonce(fp + System.currentTimeMillis());
        // The listeners are registered against the activity, so the Tasks API removes them when
        // the activity stops and no callback reaches a stopped screen.
        SafetyNet.getClient(_activity).attest(_nonce, _apiKey)
                .addOnSuccessListener(_activity, _successListener)
                .addOnFailureListener(_activity, _failureListener);
    }

    /**
     * Builds the nonce as 24 random bytes followed by the data string encoded in the platform
     * default charset. It returns null if writing to the in-memory stream throws.
     */
    private byte[] getRequestNonce(String data) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] bytePayload = new byte[24];
        _random.nextBytes(bytePayload);
        try {
            bytes.write(bytePayload);
            bytes.write(data.getBytes());
        } catch (IOException e) {
            return null;
        }

        return bytes.toByteArray();
    }

    private OnSuccessListener<SafetyNetApi.AttestationResponse> _successListener = new OnSuccessListener<SafetyNetApi.AttestationResponse>() {
        @Override
        public void onSuccess(SafetyNetApi.AttestationResponse response) {
            String result = response.getJwsResult();
            execute(_url, result);
        }
    };

    private OnFailureListener _failureListener = new OnFailureListener() {
        @Override
        public void onFailure(Exception e) {
            String error;
            if (e instanceof ApiException) {
                ApiException apiException = (ApiException) e;
                error = "Error: " + CommonStatusCodes
                        .getStatusCodeString(apiException.getStatusCode()) + ": " + apiException.getMessage();
            } else {
                error = "ERROR! " + e.getMessage();
            }
            Toast.makeText(_activity, error, Toast.LENGTH_LONG).show();
            if (_listener != null) _listener.onFailure();
        }
    };

    private EnumConstants.VERIFY_STATUS verify(String input) {
        JsonObject obj = JsonFunctions.getJsonObject(input);
        EnumConstants.VERIFY_STATUS status = EnumConstants.VERIFY_STATUS.UNKNOWN;
        if (obj != null) {
            // The server must echo the nonce as Arrays.toString of the bytes, for example "[12,
            // -7, 88, ...]", together with the app's package name. Any mismatch yields ERROR,
            // while input that does not parse to an object stays UNKNOWN.
            if (JsonFunctions.getString(obj, "nonce").equals(Arrays.toString(_nonce))
                    && JsonFunctions.getString(obj, "package").equals(_activity.getPackageName())) {
                // The server status is shifted by one into the enum order, so a status of 0
                // selects values()[1] and -1 selects values()[0]. A value outside the enum's range
                // throws.
                status = EnumConstants.VERIFY_STATUS.values()[JsonFunctions.getInt(obj, "status") + 1];
            } else {
                status = EnumConstants.VERIFY_STATUS.ERROR;
            }
        }
        return status;
    }

    private void execute(String url, String data) {
        // defer holds back the blocking POST until subscription, so it runs on the new thread
        // rather than the caller's; the result is delivered on the main thread.
        Single.defer(() -> Single.just(Functions.getInstance().getHttpPost(url, data, _timeout)))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new OnApiResult());
    }

    private class OnApiResult implements SingleObserver<String> {

        /**
         * The Disposable is not kept, so a started request cannot be cancelled from here.
         */
        @Override
        public void onSubscribe(Disposable d) {}

        @Override
        public void onSuccess(String response) {
            if (_listener != null) {
                EnumConstants.VERIFY_STATUS status = verify(response);
                // Only statuses valued above UNKNOWN count as success; UNKNOWN and anything valued
                // at or below it go to onFailure.
                if (status.getValue() > EnumConstants.VERIFY_STATUS.UNKNOWN.getValue()) {
                    _listener.onSuccess(status);
                } else {
                    _listener.onFailure();
                }
            }
        }

        @Override
        public void onError(Throwable e) {
            if (_listener != null) _listener.onFailure();
        }
    }

}
