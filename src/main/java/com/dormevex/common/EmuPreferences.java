/*
 * Static helpers that read and write app settings in the default SharedPreferences, turning a
 * string resource id into the key with context.getString on every call. Numeric values round-trip
 * as text and are parsed on read. The setDef methods let each component seed its defaults without
 * overwriting what the user changed.
 */
package com.dormevex.common;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * Settings in the default SharedPreferences, keyed by string resource ids. Ints and floats are
 * stored as text so a ListPreference can edit them.
 */
public class EmuPreferences {
    private static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean getBoolean(Context context, int keyId, boolean def) {
        return getPrefs(context).getBoolean(context.getString(keyId), def);
    }

    public static int getInt(Context context, int keyId, int def) {
        // A missing key gives null and parseInt throws on it, as it does on text that is not a
        // whole number (say "abc") or on a key holding a non-string value, so each such case
        // returns def.
        try {
            return Integer.parseInt(getPrefs(context).getString(context.getString(keyId), null));
        } catch (Exception e) {
            return def;
        }
    }

    public static float getFloat(Context context, int keyId, float def) {
        try {
            return Float.parseFloat(getPrefs(context).getString(context.getString(keyId), null));
        } catch (Exception e) {
            return def;
        }
    }

    public static void setFloat(Context context, int keyId, float value) {
        // Written as text rather than with putFloat, so getFloat can read it back through
        // getString.
        getPrefs(context).edit().putString(context.getString(keyId), Float.toString(value)).apply();
    }

    /**
     * The setDef methods write only when the key is absent, so user choices are kept.
     */
    public static void setDefBoolean(Context context, int keyId, boolean value) {
        SharedPreferences pref = getPrefs(context);
        if (!pref.contains(context.getString(keyId))) {
            pref.edit().putBoolean(context.getString(keyId), value).apply();
        }
    }

    public static void setDefInt(Context context, int keyId, int value) {
        setDefString(context, keyId, Integer.toString(value));
    }

    public static void setDefFloat(Context context, int keyId, float value) {
        setDefString(context, keyId, Float.toString(value));
    }

    private static void setDefString(Context context, int keyId, String value) {
        SharedPreferences pref = getPrefs(context);
        if (!pref.contains(context.getString(keyId))) {
            pref.edit().putString(context.getString(keyId), value).apply();
        }
    }
}
