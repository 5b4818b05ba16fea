/*
 * Collects constants shared across the GBA app: storage directories built on one base path, file
 * extensions for save states and their bitmaps, two colors, string keys for stored settings and
 * remote config, and ad unit identifiers. Every field is static final, so the values are fixed
 * when the class loads and other classes read them directly.
 */
package com.dormevex.gba;

import android.graphics.Color;

public class EmuDef {
    public static final String BASE_PATH                    = "/emulators/";

    /**
     * Each GBA directory is built by concatenating onto BASE_PATH, so STATE_PATH is
     * "/emulators/GBA/state/". Changing BASE_PATH moves all five directories, and the trailing
     * slash lets a file name be appended directly.
     */
    public static final String STATE_PATH                   = BASE_PATH + "GBA/state/";
    public static final String AUTO_STATE_PATH              = BASE_PATH + "GBA/autostate/";
    public static final String CHEAT_PATH                   = BASE_PATH + "GBA/cheat/";
    public static final String SAVE_PATH                    = BASE_PATH + "GBA/save/";
    public static final String DOWNLOADS_PATH               = BASE_PATH + "GBA/downloads/";
    /**
     * The automatic-state extensions add an "a" to the matching manual ones: ".jg" becomes ".jga"
     * and ".js" becomes ".jsa".
     */
    public static final String STATE_EXT_PREFIX             = ".jg";
    public static final String STATE_BITMAP_EXT_PREFIX      = ".js";
    public static final String AUTO_STATE_EXT               = ".jga";
    public static final String AUTO_STATE_BITMAP_EXT        = ".jsa";
    /**
     * Color.rgb packs the channels into an opaque ARGB int, here 0xFFFF9900. BAD_BACKCOLOR below
     * is written directly in that same packed form.
     */
    public static final int APP_ICON_COLOR                  = Color.rgb(255, 153, 0);
    public static final int BAD_BACKCOLOR                   = 0xFF444444;
    /**
     * From here on most strings are keys rather than values, so renaming one leaves anything
     * stored under the old string unreachable through it.
     */
    public static final String INSTALL_TIME                 = "install_time";
    public static final String REFERRER                     = "referrer";
    public static final String FORCE_GAMES_VIA_REFERRER     = "force_games_via_referrer";
    public static final String REMOTE_GAME_TO_DOWNLOAD      = "remote_game_to_download";
    public static final String PREF_VERSION_ONLINE          = "version_online";
    public static final String PREF_VERSION_LOCAL           = "version_local";
    public static final String PREF_LOAD_GAMES              = "worker_loadGames";
    public static final String PREF_GBA_JSON                = "gba.json";
    public static final String RELEASE_LINK                 = "https://config.example/gba_release.json";
    public static final String DEBUG_LINK                   = "https://config.example/gba_debug.json";
    public static final String PREF_PROMOTE                 = "promote";
    public static final String PREF_APP_TO_PROMOTE          = "app_to_promote";
    public static final String PREF_ACTIVATE_REWARD         = "activate_reward";
    public static final String PREF_APPS_TO_PROMOTE_REWARD  = "apps_to_promote_reward";
    public static final String PREF_MEDIATION               = "mediation";
    public static final String PREF_ADMOB_VIDEO             = "admobVideo";
    public static final String ADMOB_VIDEO                  = "ca-app-pub-0000000000000000/0000000000";
    public static final String PREF_ADMOB_INTERSTITIAL      = "admobInterstitial";
    public static final String ADMOB_INTERSTITIAL           = "ca-app-pub-0000000000000000/0000000000";
    public static final String PREF_APPLOVIN_INTERSTITIAL   = "applovinInterstitial";
    public static final String APPLOVIN_INTERSTITIAL        = "";
    public static final String PREF_REMOVED                 = "removed";
    public static final String PREF_ADMOB_INTERSTITIAL_FREQUENCY = "frequency";
}
