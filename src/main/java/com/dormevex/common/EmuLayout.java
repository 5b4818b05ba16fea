package com.dormevex.common;

import android.content.Context;
import android.graphics.Rect;
import android.widget.FrameLayout;

import com.emu.gba1x.R;

/**
 * Places the game screen and the virtual pad items in the frame: in portrait the screen sits at
 * the top with the pad below it, in landscape the screen is centred with the pad at the sides.
 * The rects are kept per orientation through LayoutPreferences.
 */
public class EmuLayout {
    /**
     * One name per rect, in the order of the item indexes below.
     */
    public static final String[] ITEM_NAME = {"screen", "dpad", "a", "b", "l", "r", "start", "select",
            "quicksave", "quickload", "fastforward", "screenshot", "menu"};

    static final int SCREEN = 0;
    static final int DPAD = 1;
    static final int BUTTON_A = 2;
    static final int BUTTON_B = 3;
    static final int BUTTON_L = 4;
    static final int BUTTON_R = 5;
    static final int START = 6;
    static final int SELECT = 7;
    static final int QUICKSAVE = 8;
    static final int QUICKLOAD = 9;
    static final int FASTFORWARD = 10;
    static final int SCREENSHOT = 11;
    static final int MENU = 12;

    private final Context mContext;
    /**
     * How many of the A, B, L and R buttons the pad shows, in that order.
     */
    private final int mButtonCount;
    private float mDensity = 1.0f;
    private int mVPadSize = 100;
    private boolean mRestrictionEnabled = false;
    private boolean mLandscape = false;
    private int mOrientation = 0;
    private final LayoutPreferences.LayoutSettings mSettings = new LayoutPreferences.LayoutSettings();

    public EmuLayout(Context context, int buttonCount) {
        mContext = context;
        mButtonCount = buttonCount;
        mSettings.rects = new Rect[ITEM_NAME.length];
        for (int i = 0; i < ITEM_NAME.length; i++) {
            mSettings.rects[i] = new Rect();
        }
    }

    public void init(float density) {
        mDensity = density;
        mVPadSize = EmuPreferences.getInt(mContext, R.string.pref_key_layout_vpad_size, 100);
    }

    /**
     * Forgets the last frame size, so the next isLayoutChanged reports a change.
     */
    public void uninit() {
        mSettings.width = 0;
        mSettings.height = 0;
    }

    public boolean isLayoutChanged(FrameLayout frame) {
        return (frame.getWidth() != mSettings.width) || (frame.getHeight() != mSettings.height)
                || (frame.getResources().getConfiguration().orientation != mOrientation);
    }

    public void updateLayout(Context context, int w, int h) {
        mLandscape = w > h;
        mOrientation = context.getResources().getConfiguration().orientation;
        Rect[] rects = mSettings.rects;
        for (Rect rect : rects) {
            rect.setEmpty();
        }
        // The pad unit (a button's size) grows with the size setting but never crowds the frame.
        int unit = (int) Math.min(48 * mDensity * mVPadSize / 100f, Math.min(w, h) / 7f);
        int m = unit / 4;
        float scale = mLandscape ? Math.min(w / 240f, h / 160f) : Math.min(w / 240f, h / 2f / 160f);
        int sw = (int) (240 * scale);
        int sh = (int) (160 * scale);
        int top = mLandscape ? 0 : sh;
        int cy = (top + h) / 2;
        int screenTop = mLandscape ? (h - sh) / 2 : 0;
        rects[SCREEN].set((w - sw) / 2, screenTop, (w - sw) / 2 + sw, screenTop + sh);
        rects[DPAD].set(m, cy - unit * 3 / 2, m + unit * 3, cy + unit * 3 / 2);
        rects[BUTTON_A].set(w - m - unit, cy - unit, w - m, cy);
        rects[BUTTON_B].set(w - m * 2 - unit * 2, cy, w - m * 2 - unit, cy + unit);
        rects[BUTTON_L].set(m, top + m, m + unit * 3 / 2, top + m + unit * 3 / 4);
        rects[BUTTON_R].set(w - m - unit * 3 / 2, top + m, w - m, top + m + unit * 3 / 4);
        for (int i = mButtonCount; i < 4; i++) {
            rects[BUTTON_A + i].setEmpty();
        }
        int bw = unit * 5 / 4;
        int bh = unit / 2;
        int smallWidth = unit * 4 / 5;
        int smallsTop;
        if (mLandscape) {
            // Select and start in the bottom corners, the small buttons in a row at the top.
            rects[SELECT].set(m, h - m - bh, m + bw, h - m);
            rects[START].set(w - m - bw, h - m - bh, w - m, h - m);
            smallsTop = m;
        } else {
            // The small buttons in a row at the bottom, select and start just above them.
            smallsTop = h - m - bh;
            int y = smallsTop - m - bh;
            rects[SELECT].set(w / 2 - m / 2 - bw, y, w / 2 - m / 2, y + bh);
            rects[START].set(w / 2 + m / 2, y, w / 2 + m / 2 + bw, y + bh);
        }
        int x = (w - smallWidth * 5 - (m / 2) * 4) / 2;
        for (int i = QUICKSAVE; i <= MENU; i++) {
            rects[i].set(x, smallsTop, x + smallWidth, smallsTop + bh);
            x += smallWidth + m / 2;
        }
        if (mRestrictionEnabled) {
            rects[QUICKSAVE].setEmpty();
            rects[QUICKLOAD].setEmpty();
            rects[FASTFORWARD].setEmpty();
        }
        mSettings.width = w;
        mSettings.height = h;
        mSettings.baseVPadSize = unit;
        mSettings.screenScale = scale;
        mSettings.quickSaveEnabled = !mRestrictionEnabled;
        mSettings.quickLoadEnabled = !mRestrictionEnabled;
        mSettings.fastForwardEnabled = !mRestrictionEnabled;

        // A layout stored for the same frame and pad size moves the items; load skips empty rects,
        // so items left off the pad stay off.
        LayoutPreferences.LayoutSettings stored = new LayoutPreferences.LayoutSettings();
        stored.rects = new Rect[rects.length];
        for (int i = 0; i < rects.length; i++) {
            stored.rects[i] = new Rect(rects[i]);
        }
        LayoutPreferences.load(context, mLandscape, stored);
        if ((stored.width == w) && (stored.height == h) && (stored.baseVPadSize == unit)) {
            for (int i = 0; i < rects.length; i++) {
                rects[i].set(stored.rects[i]);
            }
        }
        LayoutPreferences.save(context, mLandscape, mSettings);
    }

    public boolean isLandscape() {
        return mLandscape;
    }

    /**
     * Takes effect at the next updateLayout: the quick save, quick load and fast-forward buttons
     * are left off the pad.
     */
    public void setRestrictionEnabled(boolean enabled) {
        mRestrictionEnabled = enabled;
    }

    Rect getRect(int item) {
        return mSettings.rects[item];
    }

    public static void setDefaultPreferences(Context context) {
        EmuPreferences.setDefInt(context, R.string.pref_key_layout_vpad_size, 100);
    }
}
