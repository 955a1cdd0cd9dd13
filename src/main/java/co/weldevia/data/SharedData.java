/*
 * Static getters and setters for three boolean settings: vibration, offline mode, and a flag that
 * records that usage statistics were sent. Each call fetches the preferences through
 * WeldeviaApplication.getPrefs instead of taking a Context.
 */
package co.weldevia.data;

import android.content.Context;
import android.content.SharedPreferences;

import co.weldevia.WeldeviaApplication;

/**
 * All settings live in the private "WeldeVia" preferences file, read afresh on every call, so a
 * value written anywhere is seen at once.
 */
public class SharedData {

    public static final String VIBRATE = "Vibrate";
    public static final String SETTINGS_OFFLINE_MODE = "OfflineMode";
    public static final String USAGE_STATICS_SENT = "usageStaticsSent";

    public static boolean canVibrate() {
        SharedPreferences mPrefs = WeldeviaApplication.getPrefs(
                "WeldeVia", Context.MODE_PRIVATE);
        // Vibration counts as allowed until it is set to false.
        return mPrefs.getBoolean(VIBRATE, true);
    }

    public static void setAllowVibrate(boolean value) {
        SharedPreferences mPrefs = WeldeviaApplication.getPrefs(
                "WeldeVia", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(VIBRATE, value);
        // commit writes synchronously and blocks the calling thread until the write finishes,
        // unlike apply.
        editor.commit();
    }

    public static boolean getOfflineMode() {
        SharedPreferences mPrefs = WeldeviaApplication.getPrefs(
                "WeldeVia", Context.MODE_PRIVATE);
        // Offline mode is off when it has never been set.
        return mPrefs.getBoolean(SETTINGS_OFFLINE_MODE, false);
    }

    public static void setOfflineMode(boolean value) {
        SharedPreferences mPrefs = WeldeviaApplication.getPrefs(
                "WeldeVia", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(SETTINGS_OFFLINE_MODE, value);
        editor.commit();
    }

    public static boolean isUsageStaticsSent(){
        SharedPreferences mPrefs = WeldeviaApplication.getPrefs(
                "WeldeVia", Context.MODE_PRIVATE);
        // Defaults to false, so a fresh install reports the statistics as not yet sent.
        return mPrefs.getBoolean(USAGE_STATICS_SENT, false);
    }

    /**
     * Nothing here sets the flag back to false, so once set it stays true while the preferences
     * file keeps it.
     */
    public static void setUsageStaticsSent() {
        SharedPreferences mPrefs = WeldeviaApplication.getPrefs(
                "WeldeVia", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(USAGE_STATICS_SENT, true);
        editor.commit();
    }

}
