package com.dormevex.common;

import android.content.Context;
import android.os.Handler;
import android.view.KeyEvent;

/**
 * Maps hardware keys (d-pad, gamepad and keyboard) to GBA key bits.
 */
public class EmuKeyPad {
    /**
     * A turbo button is on for this many frames, then off for as many.
     */
    private static final int TURBO_FRAMES = 2;

    private final Handler mHandler;
    /**
     * Written on the UI thread, read by the emulation thread.
     */
    private volatile int mKeyState = 0;
    private volatile int mTurbo = 0;
    private int mFrame = 0;
    private boolean mAutoHideSent = false;

    public EmuKeyPad(Context context, Handler handler) {
        mHandler = handler;
    }

    /**
     * Turbo mask bit0 (A) and bit1 (B) are the key bits of A and B: in the off half of each turbo
     * period those held buttons read as released.
     */
    static int applyTurbo(int keys, int turbo, int frame) {
        if (((frame / TURBO_FRAMES) & 1) != 0) {
            keys &= ~(turbo & 3);
        }
        return keys;
    }

    private static int getKeyBit(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_Z:
                return 1;
            case KeyEvent.KEYCODE_BUTTON_B:
            case KeyEvent.KEYCODE_X:
                return 2;
            case KeyEvent.KEYCODE_BUTTON_SELECT:
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_DEL:
                return 4;
            case KeyEvent.KEYCODE_BUTTON_START:
            case KeyEvent.KEYCODE_ENTER:
                return 8;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return 16;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return 32;
            case KeyEvent.KEYCODE_DPAD_UP:
                return 64;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return 128;
            case KeyEvent.KEYCODE_BUTTON_R1:
            case KeyEvent.KEYCODE_S:
                return 256;
            case KeyEvent.KEYCODE_BUTTON_L1:
            case KeyEvent.KEYCODE_A:
                return 512;
        }
        return 0;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int bit = getKeyBit(keyCode);
        if (bit == 0) {
            return false;
        }
        mKeyState |= bit;
        // The first game key from hardware asks the activity to hide the virtual pad.
        if (!mAutoHideSent) {
            mAutoHideSent = true;
            mHandler.sendEmptyMessage(200);
        }
        return true;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        int bit = getKeyBit(keyCode);
        if (bit == 0) {
            return false;
        }
        mKeyState &= ~bit;
        return true;
    }

    /**
     * Called once a frame on the emulation thread.
     */
    public int getKeyState() {
        return applyTurbo(mKeyState, mTurbo, mFrame++);
    }

    public void setTurbo(int turbo) {
        mTurbo = turbo;
    }

    public void reset() {
        mKeyState = 0;
    }

    /**
     * Each emulation start re-arms the auto-hide message.
     */
    public void init(Context context) {
        mAutoHideSent = false;
        reset();
    }

    public void uninit() {
        reset();
    }

    public void onPause() {
        reset();
    }

    public void onResume() {
        reset();
    }

    public void onDestroy() {
        reset();
    }
}
