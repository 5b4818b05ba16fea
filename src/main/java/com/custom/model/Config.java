/*
 * Gson fills the fields from the remote config JSON, and applyConfig copies each value that
 * arrived into the given preferences, using the same keys as the JSON names. All writes share one
 * editor and are applied together at the end.
 */
package com.custom.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.dormevex.gba.EmuDef;
import com.google.gson.JsonArray;
import com.google.gson.annotations.SerializedName;

/**
 * Remote config; each JSON name is the preference key its value is stored under. A value the JSON
 * lacks stays null and is not written.
 */
public class Config {
    @SerializedName(EmuDef.PREF_MEDIATION)
    private Boolean mMediation;
    @SerializedName(EmuDef.PREF_ADMOB_INTERSTITIAL)
    private String mAdmobInterstitial;
    @SerializedName(EmuDef.PREF_APPLOVIN_INTERSTITIAL)
    private String mApplovinInterstitial;
    @SerializedName(EmuDef.PREF_REMOVED)
    private Boolean mRemoved;
    @SerializedName(EmuDef.PREF_APP_TO_PROMOTE)
    private String mAppToPromote;
    @SerializedName(EmuDef.PREF_VERSION_ONLINE)
    private Integer mVersionOnline;
    @SerializedName("defaultGames")
    private Boolean mDefaultGames;
    /** List of {"name", "path"} entries, stored as its JSON text. */
    @SerializedName("remoteGames")
    private JsonArray mRemoteGames;

    /**
     * Nothing is removed, so a key the JSON lacks keeps whatever value the preferences already
     * held.
     */
    public void applyConfig(Context context, SharedPreferences sharedPreferences) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (mMediation != null) editor.putBoolean(EmuDef.PREF_MEDIATION, mMediation);
        if (mAdmobInterstitial != null) editor.putString(EmuDef.PREF_ADMOB_INTERSTITIAL, mAdmobInterstitial);
        if (mApplovinInterstitial != null) editor.putString(EmuDef.PREF_APPLOVIN_INTERSTITIAL, mApplovinInterstitial);
        if (mRemoved != null) editor.putBoolean(EmuDef.PREF_REMOVED, mRemoved);
        if (mAppToPromote != null) editor.putString(EmuDef.PREF_APP_TO_PROMOTE, mAppToPromote);
        // The Integer is unboxed here, and the null check above keeps that from throwing.
        if (mVersionOnline != null) editor.putInt(EmuDef.PREF_VERSION_ONLINE, mVersionOnline);
        if (mDefaultGames != null) editor.putBoolean("defaultGames", mDefaultGames);
        // Preferences cannot hold a JSON array, so it is stored as text such as
        // [{"name":"x","path":"y"}] and readers must parse it back.
        if (mRemoteGames != null) editor.putString("remoteGames", mRemoteGames.toString());
        // apply updates the in-memory preferences at once and writes to disk in the background,
        // without reporting a failure.
        editor.apply();
    }
}
