/*
 * Turns touches on the on-screen pad into a GBA key mask and handler messages, and draws the pad.
 * onTouchEvent runs on the UI thread and hit-tests every active pointer against the item rects
 * copied from EmuLayout. It stores the resulting keys in volatile fields that getKeyState reads
 * from the emulation thread. Items are indexed by EmuLayout item number, so the rect, key bit,
 * message and label arrays line up by that index. With toggle L/R on, touching L or R flips a
 * latch instead of holding the key.
 */
package com.dormevex.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.view.MotionEvent;

import com.emu.gba1x.R;

/**
 * The on-screen pad, drawn with plain shapes in the rects of EmuLayout. Touches give GBA key
 * bits; the quick save, quick load, fast-forward, screenshot and menu buttons send handler
 * messages when pressed.
 */
public class EmuVirtualPad {
    /**
     * The L and R bits from KEY_BITS; only these take part in toggling.
     */
    private static final int KEY_LR = 512 | 256;
    /**
     * Key bit and handler message of each EmuLayout item (0 = none); the d-pad gives directions.
     */
    private static final int[] KEY_BITS = {0, 0, 1, 2, 512, 256, 8, 4, 0, 0, 0, 0, 0};
    private static final int[] MESSAGES = {0, 0, 0, 0, 0, 0, 0, 0, 101, 102, 103, 100, 104};
    private static final String[] LABELS = {null, null, "A", "B", "L", "R", "START", "SELECT",
            "QS", "QL", "FF", "SS", "MENU"};

    private final Handler mHandler;
    private final Rect[] mRects = new Rect[EmuLayout.ITEM_NAME.length];
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRectF = new RectF();
    private int mAlpha = 127;
    /**
     * Bit i is set while item i is under a pointer; comparing it with the next event finds items
     * that were just pressed.
     */
    private int mPressedItems = 0;
    /**
     * Written on the UI thread, read by the emulation thread.
     */
    private volatile int mKeyState = 0;
    private volatile int mLatchedLR = 0;
    private volatile boolean mToggleLR = false;
    private String mSpeedLabel = "FF";

    public EmuVirtualPad(Handler handler) {
        mHandler = handler;
        for (int i = 0; i < mRects.length; i++) {
            mRects[i] = new Rect();
        }
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    void init(Context context) {
        // Percent to 0-255: the default 50 gives 50 * 255 / 100 = 127.
        mAlpha = EmuPreferences.getInt(context, R.string.pref_key_input_vpad_opacity, 50) * 255 / 100;
    }

    void updateLayout(EmuLayout layout) {
        for (int i = 0; i < mRects.length; i++) {
            mRects[i].set(layout.getRect(i));
        }
    }

    void reset() {
        mPressedItems = 0;
        mKeyState = 0;
        mLatchedLR = 0;
    }

    void setEnableToggleLR(boolean enabled) {
        mToggleLR = enabled;
        mLatchedLR = 0;
    }

    void setSpeed(float speed) {
        if (speed == 1.0f) {
            mSpeedLabel = "FF";
        } else {
            // Whole speeds drop the decimal: 2.0 shows "x2", 1.5 shows "x1.5".
            mSpeedLabel = "x" + ((speed == (int) speed) ? String.valueOf((int) speed) : String.valueOf(speed));
        }
    }

    int getKeyState() {
        // With toggle L/R, the L/R bits from current touches are dropped and the latched ones used
        // instead, so L or R stays held from one press until the next.
        return mToggleLR ? ((mKeyState & ~KEY_LR) | mLatchedLR) : mKeyState;
    }

    /**
     * Every pointer still down presses the items under it; a newly pressed item sends its message
     * or, with toggle L/R, flips its latch.
     */
    void onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // For an up event the lifted pointer is still reported, so its index is skipped to release
        // its items.
        int upIndex = ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_POINTER_UP)) ? event.getActionIndex() : -1;
        int items = 0;
        int keys = 0;
        // A cancel leaves items and keys at zero, releasing everything.
        if (action != MotionEvent.ACTION_CANCEL) {
            for (int p = 0; p < event.getPointerCount(); p++) {
                if (p == upIndex) {
                    continue;
                }
                int x = (int) event.getX(p);
                int y = (int) event.getY(p);
                for (int i = EmuLayout.DPAD; i < mRects.length; i++) {
                    if (mRects[i].contains(x, y)) {
                        items |= 1 << i;
                        keys |= (i == EmuLayout.DPAD) ? getDirection(mRects[i], x, y) : KEY_BITS[i];
                    }
                }
            }
        }
        int pressed = items & ~mPressedItems;
        for (int i = 0; i < mRects.length; i++) {
            if ((pressed & (1 << i)) != 0) {
                if (MESSAGES[i] != 0) {
                    mHandler.sendEmptyMessage(MESSAGES[i]);
                }
                if (mToggleLR) {
                    // Only L and R carry bits in KEY_LR, so other items leave the latch unchanged.
                    mLatchedLR ^= KEY_BITS[i] & KEY_LR;
                }
            }
        }
        mPressedItems = items;
        mKeyState = keys;
    }

    /**
     * Eight directions of 45 degrees around the centre, with a small dead zone in the middle.
     */
    private static int getDirection(Rect rect, int x, int y) {
        float dx = x - rect.exactCenterX();
        float dy = y - rect.exactCenterY();
        // The dead zone radius is an eighth of the width: a 160-pixel pad ignores touches within
        // 20 pixels of its centre.
        float deadZone = rect.width() / 8f;
        int keys = 0;
        if ((dx * dx + dy * dy) < deadZone * deadZone) {
            return 0;
        }
        // 2.414 is tan 67.5°, so a direction bit is set within 67.5° of its axis and diagonals get
        // both; e.g. dx 30, dy 20 gives 16 | 128, while dx 30, dy 10 gives only 16.
        if (Math.abs(dy) < Math.abs(dx) * 2.414f) {
            keys |= (dx > 0) ? 16 : 32;
        }
        if (Math.abs(dx) < Math.abs(dy) * 2.414f) {
            keys |= (dy > 0) ? 128 : 64;
        }
        return keys;
    }

    void draw(Canvas canvas) {
        for (int i = EmuLayout.DPAD; i < mRects.length; i++) {
            Rect r = mRects[i];
            if (r.isEmpty()) {
                continue;
            }
            boolean pressed = ((mPressedItems & (1 << i)) != 0) || ((mLatchedLR & KEY_BITS[i]) != 0);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(pressed ? Color.LTGRAY : Color.DKGRAY);
            // Set after setColor, which replaces the alpha with the colour's own.
            mPaint.setAlpha(mAlpha);
            if (i == EmuLayout.DPAD) {
                // Each bar of the cross is a third of the pad width thick.
                float bar = r.width() / 6f;
                mRectF.set(r.left, r.exactCenterY() - bar, r.right, r.exactCenterY() + bar);
                canvas.drawRoundRect(mRectF, bar / 2, bar / 2, mPaint);
                mRectF.set(r.exactCenterX() - bar, r.top, r.exactCenterX() + bar, r.bottom);
                canvas.drawRoundRect(mRectF, bar / 2, bar / 2, mPaint);
                continue;
            }
            if ((i == EmuLayout.BUTTON_A) || (i == EmuLayout.BUTTON_B)) {
                canvas.drawCircle(r.exactCenterX(), r.exactCenterY(), r.width() / 2f, mPaint);
            } else {
                mRectF.set(r);
                canvas.drawRoundRect(mRectF, r.height() / 3f, r.height() / 3f, mPaint);
            }
            mPaint.setColor(Color.WHITE);
            mPaint.setAlpha(mAlpha);
            mPaint.setTextSize(r.height() * (((i == EmuLayout.BUTTON_A) || (i == EmuLayout.BUTTON_B)) ? 0.5f : 0.4f));
            String label = (i == EmuLayout.FASTFORWARD) ? mSpeedLabel : LABELS[i];
            // Shifting the baseline by half the sum of ascent and descent centres the text
            // vertically.
            canvas.drawText(label, r.exactCenterX(), r.exactCenterY() - (mPaint.ascent() + mPaint.descent()) / 2, mPaint);
        }
    }

    public static void setDefaultPreferences(Context context) {
        EmuPreferences.setDefInt(context, R.string.pref_key_input_vpad_opacity, 50);
    }
}
