/*
 * Keeps one app-wide instance of helpers for locale switching, lenient parsing, formatting, device
 * and Firebase ids, a blocking form POST, and forwarding of activity callbacks. They are instance
 * methods so a subclass can override them. The forwarding helpers loop over getFragments of the
 * given manager only, not over child managers.
 */
package com.prilevel.androidtools.tools;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.provider.Settings;
import android.util.TypedValue;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.prilevel.androidtools.fragment.MainFragment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Shared helpers. The app subclasses it and must call setInstance at start: getInstance returns
 * null until then.
 */
public class Functions {

    /**
     * Plain static field: set it at startup, before code on other threads, such as
     * ReCaptchaController's post, calls getInstance.
     */
    private static Functions _instance;

    public static Functions getInstance() {
        return _instance;
    }

    public static void setInstance(Functions functions) {
        _instance = functions;
    }

    /**
     * The base has no stored language and leaves the context as it is.
     */
    public Context changeLanguage(Context context) {
        return context;
    }

    /**
     * Updates the given context's resources in place and returns a context for the language.
     */
    public Context changeLanguage(Context context, String language) {
        Locale locale = new Locale(language);
        // This also changes the process-wide default locale, which SimpleDateFormat in
        // DateTimeHolder then uses.
        Locale.setDefault(locale);
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
        return context.createConfigurationContext(config);
    }

    public int toInt(String string, int defValue) {
        try {
            // Any failure, null and overflow included, gives defValue: toInt("12", 0) is 12, while
            // toInt("12.5", 0) and toInt("3000000000", 0) are 0.
            return Integer.parseInt(string);
        } catch (Exception e) {
            return defValue;
        }
    }

    public double toDouble(String string, double defValue) {
        try {
            return Double.parseDouble(string);
        } catch (Exception e) {
            return defValue;
        }
    }

    public boolean toBoolean(String string, boolean defValue) {
        // Only null falls back: any other string but "true" in any case gives false, so
        // toBoolean("yes", true) is false.
        return string != null ? Boolean.parseBoolean(string) : defValue;
    }

    public boolean isEmpty(EditText editText) {
        return editText.getText().toString().trim().length() == 0;
    }

    public String formatMinutes(int minutes) {
        return String.format(Locale.ENGLISH, "%d min", minutes);
    }

    public String formatPrice(double price) {
        // Always two decimals with a point, e.g. 3.5 gives "3.50 €".
        return String.format(Locale.ENGLISH, "%.2f €", price);
    }

    /**
     * Reads a dimen item given in float format.
     */
    public float getResourceFloat(Context context, int id) {
        TypedValue value = new TypedValue();
        context.getResources().getValue(id, value, true);
        return value.getFloat();
    }

    public double round(double value, int decimals) {
        // valueOf goes through the double's shortest decimal text, so round(2.675, 2) gives 2.68;
        // HALF_UP rounds away from zero, so round(-1.5, 0) is -2.0; a negative scale rounds to
        // tens, e.g. round(1234, -1) is 1230.0.
        return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
    }

    public String getFingerprint(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Blocks: call it off the main thread. Returns null when there is no token.
     */
    public String getFirebaseToken() {
        try {
            // Waits at most 10 seconds; a timeout, an interrupt or a failed task all give null.
            return Tasks.await(FirebaseMessaging.getInstance().getToken(), 10, TimeUnit.SECONDS);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Does not block: the token is deleted in the background.
     */
    public void revokeFirebaseToken() {
        FirebaseMessaging.getInstance().deleteToken();
    }

    /**
     * Posts form data and returns the answer's body, or null on any failure.
     */
    public String getHttpPost(String url, String data, int timeout) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // The timeout applies to the connect and to each read on its own, so a slow answer can
            // take longer than it in total.
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Must come before getOutputStream, which otherwise throws.
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(data.getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // getInputStream throws for an HTTP status of 400 or above, so such answers also give
            // null.
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
            }
            return body.toString("UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    public void onActivityResultToFragments(FragmentManager fragmentManager, int requestCode, int resultCode, Intent data) {
        // Every fragment gets each call whatever the request code, so fragments must ignore codes
        // they did not start.
        for (Fragment fragment : fragmentManager.getFragments()) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onRequestPermissionsResultToFragments(FragmentManager fragmentManager, int requestCode, String[] permissions, int[] grantResults) {
        for (Fragment fragment : fragmentManager.getFragments()) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onServiceConnectedToFragments(FragmentManager fragmentManager) {
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment instanceof MainFragment) ((MainFragment) fragment).onServiceConnected();
        }
    }
}
