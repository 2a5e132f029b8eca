/*
 * Wraps a private SharedPreferences file named after the package plus "_preferences". Each typed
 * getter returns the caller's default for a missing key. Each setter commits one key through
 * apply, so the new value reads back at once while the disk write happens in the background.
 */
package com.valtetor.soodexgame.common.managers;

import android.content.Context;
import android.content.SharedPreferences;

// the app's preferences: one SharedPreferences file, every write applied at once
public class SPMgr extends ManagerBase {
    private final SharedPreferences prefs;

    public SPMgr(Context context) {
        prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public int getInt(String key, int def) {
        return prefs.getInt(key, def);
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public long getLong(String key, long def) {
        return prefs.getLong(key, def);
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public String getString(String key, String def) {
        return prefs.getString(key, def);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    // the stored value, or null when the key was never written
    public Boolean getBooleanOrNull(String key) {
        // contains tells a stored false apart from a key never written, which a getBoolean default
        // cannot do.
        return prefs.contains(key) ? prefs.getBoolean(key, false) : null;
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public void remove(String key) {
        // After removal, every getter returns its default for this key again.
        prefs.edit().remove(key).apply();
    }
}
