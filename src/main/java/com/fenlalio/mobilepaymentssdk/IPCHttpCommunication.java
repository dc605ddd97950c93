/*
 * Sends a Method's parameters to the gateway URL from IPCProtocol as a signed form POST on a new
 * background thread. It then calls the Method's processResponse or onError on the main thread. The
 * parameters are copied before the thread starts, so the request goes out with the list as it
 * stood at the call. One shared instance serves all requests, and each request runs on its own
 * thread.
 */
package com.fenlalio.mobilepaymentssdk;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a request to the gateway off the main thread, signed with the client's key, and hands
 * the JSON answer or the error to the request on the main thread. Local failures are negative:
 * -1 network or HTTP error, -2 an answer that is not JSON, -4 signing failed, -6 SDK not
 * initialised.
 */
class IPCHttpCommunication {
    /**
     * Used for both the connect and the read timeout, in milliseconds; a timeout is an IOException
     * and so reaches the Method as -1.
     */
    private static final int TIMEOUT = 30000;

    private static IPCHttpCommunication sInstance;

    /**
     * Bound to the main looper, so callbacks reach the Method on the UI thread whichever thread
     * called sendPostRequest.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    static synchronized IPCHttpCommunication getInstance() {
        if (sInstance == null) {
            sInstance = new IPCHttpCommunication();
        }
        return sInstance;
    }

    void sendPostRequest(final Method method) {
        if (!MyPos.getInstance().isInitialized()) {
            // Even this error is posted rather than called directly, so onError from this method
            // arrives asynchronously on the main thread.
            mMainHandler.post(() -> method.onError(-6));
            return;
        }
        final ArrayList<Pair<String, String>> params = new ArrayList<>(method.mPostParams);
        final String url = IPCProtocol.getUrl();
        new Thread(() -> {
            int error;
            try {
                // A body that is not a JSON object throws JSONException and is reported as -2.
                final JSONObject json = new JSONObject(post(url, params));
                mMainHandler.post(() -> method.processResponse(json));
                // Returning here skips the error post below, which only the caught exceptions
                // reach.
                return;
            } catch (IOException e) {
                error = -1;
            } catch (JSONException e) {
                error = -2;
            } catch (GeneralSecurityException e) {
                error = -4;
            }
            // Copied into an effectively final local because the lambda cannot capture the
            // reassigned error variable.
            final int errorCode = error;
            mMainHandler.post(() -> method.onError(errorCode));
        }).start();
    }

    /**
     * The signature covers the parameter values in order, joined with "-" and Base64-encoded,
     * and is posted as the last parameter.
     */
    private static String post(String url, ArrayList<Pair<String, String>> params)
            throws IOException, GeneralSecurityException {
        ArrayList<String> values = new ArrayList<>();
        StringBuilder body = new StringBuilder();
        for (Pair<String, String> param : params) {
            values.add(param.second);
            // Each key and value is form-encoded, and every pair ends with '&', so the Signature
            // pair can follow directly.
            body.append(URLEncoder.encode(param.first, "UTF-8")).append('=')
                    .append(URLEncoder.encode(param.second, "UTF-8")).append('&');
        }
        // For values "1.4" and "EN", the text "1.4-EN" is UTF-8 encoded and Base64-encoded, and
        // that Base64 text is what gets signed.
        String data = Base64.encodeToString(TextUtils.join("-", values).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        body.append("Signature=").append(URLEncoder.encode(CryptoHandler.getInstance().sign(data), "UTF-8"));

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Any status other than 200 becomes an IOException, and so -1, and the body is not
            // read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // Reads until read returns -1 at the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    answer.write(buffer, 0, n);
                }
            }
            return answer.toString("UTF-8");
        } finally {
            // Runs whether the exchange succeeded or threw.
            connection.disconnect();
        }
    }
}
