/*
 * App-specific helpers installed as the shared instance of the library's base Functions class:
 * login field validation, lenient string parsing, slide animations, package lookup, city selection
 * saved in SharedPreferences, logout and the HTTPS address builder. Several methods read or reset
 * the process-wide client kept in StaticVariables, so that client must be set before
 * changeLanguage, getCity or clearLoginData run. Preferences are split across files: settingsPrefs
 * holds the language, dataPrefs the default city, loginPrefs the session, and the default
 * preferences the last data change time.
 */
package org.talnotia.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.google.firebase.messaging.FirebaseMessaging;

import org.talnotia.R;
import org.talnotia.android.activity.Login;
import org.talnotia.android.anim.SlideUpDownAnimation;
import org.talnotia.android.holder.CityHolder;
import org.talnotia.android.holder.ClientHolder;
import org.talnotia.db.MainDBAdapter;

public final class Functions extends com.prilevel.androidtools.tools.Functions {

    /**
     * Must run before getInstance: it replaces the base class singleton with this subclass, so
     * base code and callers both get the overrides below.
     */
    public static void setInstance(){
        com.prilevel.androidtools.tools.Functions.setInstance(new Functions());
    }

    /**
     * Casts whatever the base class holds, so it only yields this subclass after setInstance has
     * installed it.
     */
    public static Functions getInstance(){
        return (Functions) com.prilevel.androidtools.tools.Functions.getInstance();
    }

    @Override
    public Context changeLanguage(Context context) {
        // The language comes from settingsPrefs and defaults to "en". It is copied onto the shared
        // client before the base overload applies it to the returned context.
        final SharedPreferences settingsPrefs = context.getSharedPreferences("settingsPrefs", Context.MODE_PRIVATE);
        String language = settingsPrefs.getString("language", "en");
        StaticVariables.getClient().setLanguage(language);
        return super.changeLanguage(context, language);
    }

    /**
     * The test is strictly greater than: isCorrectLength(editText, 8) needs at least 9 characters.
     */
    public boolean isCorrectLength(EditText editText, int chars) {
        return (editText.getText().length() > chars);
    }

    public boolean isCorrect(EditText editText, String chars){
        return editText.getText().toString().startsWith(chars);
    }

    /**
     * Any parse failure, including null or "12.5", yields defValue instead of throwing.
     */
    @Override
    public int toInt(String string, int defValue){
        int ret = defValue;

        try{
            ret = Integer.parseInt(string);
        }catch (Exception ignored){}

        return ret;
    }

    @Override
    public double toDouble(String string, double defValue){
        double ret = defValue;

        try{
            ret = Double.parseDouble(string);
        }catch (Exception ignored){}

        return ret;
    }

    /**
     * Booleans are stored as integers. Only "1" gives true, other numbers such as "0" or "2" give
     * false, and text that is not an integer, such as "true", falls back to defValue.
     */
    @Override
    public boolean toBoolean(String string, boolean defValue){
        int value = (defValue ? 1 : 0);

        try{
            value = Integer.parseInt(string);
        }catch (Exception ignored){}

        return (value == 1);
    }

    /**
     * A valid username starts with "+" and is longer than 8 characters: "+12345678" (9 chars)
     * passes and "+1234567" fails. On success the field error is cleared.
     */
    public boolean checkUsername(Context context, EditText editText) {
        if (isEmpty(editText)) {
            editText.setError(context.getString(R.string.error_empty_username));
            return false;
        }

        if (!isCorrectLength(editText, 8) || !isCorrect(editText, "+")) {
            editText.setError(context.getString(R.string.error_bad_format_username));
            return false;
        }

        editText.setError(null);

        return true;
    }

    /**
     * Only checks for emptiness; no length or format rule applies to passwords.
     */
    public boolean checkPassword(Context context, EditText editText) {
        if (isEmpty(editText)) {
            editText.setError(context.getString(R.string.error_empty_password));
            return false;
        }

        editText.setError(null);

        return true;
    }

    /**
     * Collapses from the view's current height over 100 ms, half the duration slideDown uses.
     */
    public void slideUp(final View view){
        SlideUpDownAnimation animation = new SlideUpDownAnimation(view, false, view.getHeight());
        animation.setDuration(100);
        view.startAnimation(animation);
    }

    public void slideDown(final View view, final RelativeLayout layout) {
        final int targetHeight = getTargetHeight(view, layout);

        SlideUpDownAnimation animation = new SlideUpDownAnimation(view, true, targetHeight);
        animation.setDuration(200);
        view.startAnimation(animation);
    }

    /**
     * Measures the view's wrapped height when held to at most the layout's current width, so the
     * layout should already have been laid out.
     */
    private int getTargetHeight(final View view, final RelativeLayout layout) {
        view.measure(View.MeasureSpec.makeMeasureSpec(layout.getWidth(), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view.getMeasuredHeight();
    }

    /**
     * Returns null when the package is not found, after printing the stack trace.
     */
    public PackageInfo getPackageInfo(final Context context, int flags){
        PackageInfo packageInfo = null;

        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return packageInfo;
    }

    /**
     * Looks the city up by name. When a real city (id above 0) is found, it becomes the stored
     * default and the car type list in StaticVariables is reloaded for it, so car types must
     * already be set. The lookup by id below does neither.
     */
    public CityHolder getCity(final Context context, String city, boolean showError){
        CityHolder cityHolder = MainDBAdapter.getInstance(context).getCity(city, showError);

        if(cityHolder.getId() > 0){
            setDefaultCityId(context, cityHolder.getId());
            StaticVariables.getCarTypes().setList(context);
        }

        return cityHolder;
    }

    public CityHolder getCity(final Context context, int id, boolean showError){
        return MainDBAdapter.getInstance(context).getCity(id, showError);
    }

    /**
     * commit writes synchronously, so getDefaultCityId sees the value immediately.
     */
    public void setDefaultCityId(final Context context, int id){
        final SharedPreferences dataPrefs = context.getSharedPreferences("dataPrefs", Context.MODE_PRIVATE);

        final SharedPreferences.Editor editor = dataPrefs.edit();
        editor.putInt("defaultCityId", id);
        editor.commit();
    }

    /**
     * Until a default is saved, the lowest city id in the database is returned. The database is
     * queried on every call, even when a value is stored.
     */
    public int getDefaultCityId(final Context context){
        int minId = MainDBAdapter.getInstance(context).getMinCityId();
        return context.getSharedPreferences("dataPrefs", Context.MODE_PRIVATE).getInt("defaultCityId", minId);
    }

    /**
     * With clearSession, the stored session is nulled and auto-login is turned off. Either way,
     * local user data is then cleared with reset set, so a restart opens Login.
     */
    public void logout(Activity activity, boolean clearSession, boolean restart){
        final SharedPreferences loginPrefs;

        if(clearSession){
            loginPrefs = activity.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);

            final SharedPreferences.Editor editor = loginPrefs.edit();
            editor.putString("session", null);
            editor.putBoolean("loginAuto", false);
            editor.commit();
        }

        clearLoginData(activity, restart, true);
    }

    /**
     * Deletes the rows of the users table and blanks the shared client's user info, phone and
     * session. The screen is left only when restart is true and activity is non-null: with reset,
     * a fresh Login activity starts before finishing; without it, the activity just finishes.
     */
    public void clearLoginData(final Activity activity, boolean restart, boolean reset){
        MainDBAdapter.getInstance(activity).deleteRecords("users");

        ClientHolder client = StaticVariables.getClient();
        client.setUserInfo(null);
        client.setPhone("");
        client.setSession(null);

        if(restart && activity != null){
            if(reset){
                activity.startActivity(new Intent(activity, Login.class));
            }

            activity.finish();
        }

    }

    /**
     * Stored in the default preferences, not in dataPrefs.
     */
    public void saveLastChangedDataTime(Context context, long time){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putLong("lastChangedDataTime", time);
        editor.commit();
    }

    /**
     * Prefixes the fixed server base, which ends in an explicit port, so url should start with
     * "/". For example, "/orders" is appended right after the port.
     */
    public String getHttpsUrl(String url){
        return "https://api.dispatch.example:443" + url;
    }

    /**
     * Joins or leaves the "client" push topic.
     */
    public void subscribe(boolean subscribe){
        if(subscribe){
            FirebaseMessaging.getInstance().subscribeToTopic("client");
        }else{
            FirebaseMessaging.getInstance().unsubscribeFromTopic("client");
        }
    }

}
