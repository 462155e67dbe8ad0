/*
 * Wraps one private SharedPreferences file, named by Constants.SHARED_PREFS, as a lazily created
 * singleton with typed get and set overloads. The file handle is a static field that getInstance
 * rebinds from the caller's context on every call. getInstance must therefore run before any other
 * method, and each setter commits synchronously.
 */
package com.torvolix.kavach.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class Preferences {

    private static SharedPreferences appSharedPrefs = null;

    private static Preferences instance = null;

    public static Preferences getInstance(Context context) {
        if (instance == null) {
            instance = new Preferences();
        }
        // This is reassigned on every call, not only the first, so the latest context supplies the
        // handle for every holder of the instance.
        appSharedPrefs = context.getSharedPreferences(Constants.SHARED_PREFS,
                Context.MODE_PRIVATE);
        return instance;
    }

    public String getPreferencesBody(String name) {
        // A missing key yields Constants.APP_PREFS_ERROR instead of null.
        return appSharedPrefs.getString(name, Constants.APP_PREFS_ERROR);
    }

    /**
     * The second argument is only the default returned for a missing key, and its type picks the
     * overload and so the stored type that is read.
     */
    public int getPreferencesBody(String name, int type) {
        Log.d("TAG", "type = " + type);
        return appSharedPrefs.getInt(name, type);
    }

    public float getPreferencesBody(String name, float type) {
        return appSharedPrefs.getFloat(name, type);
    }

    public boolean getPreferencesBody(String name, boolean type) {
        return appSharedPrefs.getBoolean(name, type);
    }

    public void setPreferencesBody(String name, String value) {
        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
        prefsEditor.putString(name, value);
        // commit writes to disk on the calling thread and returns a success flag, which these
        // setters do not check.
        prefsEditor.commit();
    }

    public void setPreferencesBody(String name, boolean value) {
        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
        prefsEditor.putBoolean(name, value);
        prefsEditor.commit();
    }

    public void setPreferencesBody(String name, int value) {
        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
        prefsEditor.putInt(name, value);
        prefsEditor.commit();
    }

    public void setPreferencesBody(String name, float value) {
        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
        prefsEditor.putFloat(name, value);
        prefsEditor.commit();
    }

    public boolean contains(String key) {
        return appSharedPrefs.contains(key);
    }

    /**
     * Removes every key in the file, IS_KAVACH_DISABLED included.
     */
    public void clearPreferences() {
        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
        prefsEditor.clear();
        prefsEditor.commit();
    }
}
