/*
 * Saves and restores an emulator screen layout in SharedPreferences, keeping separate preference
 * files for portrait and landscape. LayoutSettings carries the values. save writes each scalar
 * field and every present, non-empty rect under keys suffixed with its index, and load reads them
 * back into the same object. Callers must give settings.rects an array before either call, because
 * both loop over its length. load only overwrites rects the caller has already filled, so those
 * act as defaults when nothing was stored.
 */
package com.dormevex.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;

class LayoutPreferences {

    private static final String PREF_KEY_WIDTH = "width";

    private static final String PREF_KEY_HEIGHT = "height";

    private static final String PREF_KEY_BASEVPADSIZE = "base_vpad_size";

    private static final String PREF_KEY_SCREENSCALE = "screen_scale";

    private static final String PREF_KEY_VPADENABLED = "vpad_enabled";

    private static final String PREF_KEY_QUICKSAVE_ENABLED = "quicksave_enabled";

    private static final String PREF_KEY_QUICKLOAD_ENABLED = "quickload_enabled";

    private static final String PREF_KEY_FASTFORWARD_ENABLED = "fastforward_enabled";

    private static final String PREF_KEY_ASPECTRATIO = "screen_aspect_ratio";

    private static final String PREF_KEY_TYPE = "type";

    private static final String PREF_KEY_LEFT = "left";

    private static final String PREF_KEY_TOP = "top";

    private static final String PREF_KEY_RIGHT = "right";

    private static final String PREF_KEY_BOTTOM = "bottom";

    private static final String PREFS_PORTRAIT = "layout_default_portrait";

    private static final String PREFS_LANDSCAPE = "layout_default_landscape";

    /**
     * Mutable holder passed into save and load; load fills it in place rather than returning a new
     * object.
     */
    static class LayoutSettings {
        /**
         * Left null here; both save and load read rects.length, so the caller must assign an array
         * sized to the layout items first.
         */
        Rect[] rects = null;

        int width, height;

        int baseVPadSize;

        float screenScale;

        boolean vpadEnabled;

        boolean quickSaveEnabled;

        boolean quickLoadEnabled;

        boolean fastForwardEnabled;

        int screenAspectRatio;

        LayoutSettings() {
            width = height = 0;
            baseVPadSize = 0;
            // -1 is the same value load falls back to when no scale has been stored.
            screenScale = -1;
            // The constructor turns every overlay on, whereas load defaults these four flags to
            // whether the device has a touch screen.
            vpadEnabled = true;
            quickSaveEnabled = true;
            quickLoadEnabled = true;
            fastForwardEnabled = true;
            screenAspectRatio = 0;
        }
    }

    static void save(Context context, boolean isLandscape, LayoutSettings settings) {
        SharedPreferences prefs = context.getSharedPreferences(
                isLandscape ? PREFS_LANDSCAPE : PREFS_PORTRAIT, Activity.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt(PREF_KEY_WIDTH, settings.width);
        editor.putInt(PREF_KEY_HEIGHT, settings.height);
        editor.putInt(PREF_KEY_BASEVPADSIZE, settings.baseVPadSize);
        editor.putFloat(PREF_KEY_SCREENSCALE, settings.screenScale);
        editor.putBoolean(PREF_KEY_VPADENABLED, settings.vpadEnabled);
        editor.putBoolean(PREF_KEY_QUICKSAVE_ENABLED, settings.quickSaveEnabled);
        editor.putBoolean(PREF_KEY_QUICKLOAD_ENABLED, settings.quickLoadEnabled);
        editor.putBoolean(PREF_KEY_FASTFORWARD_ENABLED, settings.fastForwardEnabled);
        editor.putInt(PREF_KEY_ASPECTRATIO, settings.screenAspectRatio);

        // Only present, non-empty rects are written, so a slot left empty keeps whatever
        // coordinates an earlier save stored under that index.
        for (int i = 0; i < settings.rects.length; i++) {
            if (settings.rects[i] != null && settings.rects[i].isEmpty() == false) {
                // The item name is looked up with the same index, so rects must not be longer than
                // EmuLayout.ITEM_NAME; load does not read this key back.
                editor.putString(PREF_KEY_TYPE + i, EmuLayout.ITEM_NAME[i]);
                editor.putInt(PREF_KEY_LEFT + i, settings.rects[i].left);
                editor.putInt(PREF_KEY_TOP + i, settings.rects[i].top);
                editor.putInt(PREF_KEY_RIGHT + i, settings.rects[i].right);
                editor.putInt(PREF_KEY_BOTTOM + i, settings.rects[i].bottom);
            }
        }
        // apply writes to disk in the background, but later reads through the same
        // SharedPreferences see the new values at once.
        editor.apply();
    }

    static void load(Context context, boolean isLandscape, LayoutSettings settings) {
        SharedPreferences prefs = context.getSharedPreferences(
                isLandscape ? PREFS_LANDSCAPE : PREFS_PORTRAIT, Activity.MODE_PRIVATE);

        settings.width = prefs.getInt(PREF_KEY_WIDTH, 0);
        settings.height = prefs.getInt(PREF_KEY_HEIGHT, 0);
        settings.baseVPadSize = prefs.getInt(PREF_KEY_BASEVPADSIZE, 0);
        settings.screenScale = prefs.getFloat(PREF_KEY_SCREENSCALE, -1.0f);
        // With no stored value, the virtual pad and the quick buttons start on only when a touch
        // screen exists.
        settings.vpadEnabled = prefs.getBoolean(PREF_KEY_VPADENABLED,
                EmuEnvironment.isExistTouchScreen(context));
        settings.quickSaveEnabled = prefs.getBoolean(PREF_KEY_QUICKSAVE_ENABLED,
                EmuEnvironment.isExistTouchScreen(context));
        settings.quickLoadEnabled = prefs.getBoolean(PREF_KEY_QUICKLOAD_ENABLED,
                EmuEnvironment.isExistTouchScreen(context));
        settings.fastForwardEnabled = prefs.getBoolean(PREF_KEY_FASTFORWARD_ENABLED,
                EmuEnvironment.isExistTouchScreen(context));
        settings.screenAspectRatio = prefs.getInt(PREF_KEY_ASPECTRATIO, 0);

        for (int i = 0; i < settings.rects.length; i++) {
            // A slot the caller left null or empty stays as it is, so stored coordinates can only
            // move items already present in the current layout.
            if (settings.rects[i] == null || settings.rects[i].isEmpty()) {
                continue;
            }
            // -1 marks a missing key. If any of the four is missing, the caller's rect is kept
            // whole rather than mixing stored and default edges: stored left 10, top 20 and right
            // 110 with no bottom leaves the rect unchanged.
            int left = prefs.getInt(PREF_KEY_LEFT + i, -1);
            int top = prefs.getInt(PREF_KEY_TOP + i, -1);
            int right = prefs.getInt(PREF_KEY_RIGHT + i, -1);
            int bottom = prefs.getInt(PREF_KEY_BOTTOM + i, -1);

            if (left == -1 || top == -1 || right == -1 || bottom == -1) {
                continue;
            }

            settings.rects[i].left = left;
            settings.rects[i].top = top;
            settings.rects[i].right = right;
            settings.rects[i].bottom = bottom;
        }
    }

}
