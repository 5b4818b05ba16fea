/*
 * Drives the input classes directly under Robolectric. EmuKeyPad turns hardware keys into a button
 * bit mask, with a turbo mode, and EmuView turns touches on EmuLayout's areas into bits or
 * messages. The tests also cover a restricted layout losing its quick buttons, and
 * LayoutPreferences saving and loading rects. Messages go to a handler on the main looper that
 * records each code, and the tests idle the looper before checking the list.
 */
package com.dormevex.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EmuInputTest {
    private final Application mContext = RuntimeEnvironment.getApplication();
    private final List<Integer> mMessages = new ArrayList<>();
    /**
     * Records each message's what value in order; it fills only when the main looper is idled.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            mMessages.add(msg.what);
        }
    };

    @Test
    public void keyPadMapsGameKeysOnlyAndAsksOnceToHideThePad() {
        EmuKeyPad pad = new EmuKeyPad(mContext, mHandler);
        pad.init(mContext);
        // Each pair is a key code and the single bit it must set; Z and ENTER give the same bits
        // as A (1) and START (8).
        int[][] keys = {{KeyEvent.KEYCODE_BUTTON_A, 1}, {KeyEvent.KEYCODE_BUTTON_B, 2},
                {KeyEvent.KEYCODE_BUTTON_SELECT, 4}, {KeyEvent.KEYCODE_BUTTON_START, 8},
                {KeyEvent.KEYCODE_DPAD_RIGHT, 16}, {KeyEvent.KEYCODE_DPAD_LEFT, 32},
                {KeyEvent.KEYCODE_DPAD_UP, 64}, {KeyEvent.KEYCODE_DPAD_DOWN, 128},
                {KeyEvent.KEYCODE_BUTTON_R1, 256}, {KeyEvent.KEYCODE_BUTTON_L1, 512},
                {KeyEvent.KEYCODE_Z, 1}, {KeyEvent.KEYCODE_ENTER, 8}};
        for (int[] key : keys) {
            assertTrue(pad.onKeyDown(key[0], new KeyEvent(KeyEvent.ACTION_DOWN, key[0])));
            // After down the state is exactly that bit and after up it is 0 again, so no key stays
            // held.
            assertEquals(key[1], pad.getKeyState());
            assertTrue(pad.onKeyUp(key[0], new KeyEvent(KeyEvent.ACTION_UP, key[0])));
            assertEquals(0, pad.getKeyState());
        }
        // BACK is not consumed, and across the whole test exactly one message, 200, is expected.
        assertFalse(pad.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(200), mMessages);
    }

    @Test
    public void turboMakesOnlyTheTurboButtonAlternate() {
        EmuKeyPad pad = new EmuKeyPad(mContext, mHandler);
        // Null events are passed; A and B are held, then turbo 1 is switched on.
        pad.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, null);
        pad.onKeyDown(KeyEvent.KEYCODE_BUTTON_B, null);
        pad.setTurbo(1);
        int seenA = 0;
        // Over 8 reads B's bit (2) is set every time while A's bit (1) is set in 4, so A
        // alternates between reads.
        for (int i = 0; i < 8; i++) {
            int state = pad.getKeyState();
            assertEquals(2, state & 2);
            seenA += state & 1;
        }
        assertEquals(4, seenA);
    }

    @Test
    public void touchPadGivesKeysAndQuickSaveMessage() {
        // init(1f) then updateLayout for a 480 by 800 portrait area gives the rects the touches
        // aim at.
        EmuLayout layout = new EmuLayout(mContext, 4);
        layout.init(1f);
        layout.updateLayout(mContext, 480, 800);
        EmuView view = new EmuView(mContext, new FrameLayout(mContext), mHandler, layout, false);
        view.updateLayout();
        touch(view, MotionEvent.ACTION_DOWN, layout.getRect(EmuLayout.BUTTON_A));
        assertEquals(1, view.getKeyState());
        touch(view, MotionEvent.ACTION_UP, layout.getRect(EmuLayout.BUTTON_A));
        // A touch on QUICKSAVE sets no button bit and posts message 101.
        touch(view, MotionEvent.ACTION_DOWN, layout.getRect(EmuLayout.QUICKSAVE));
        assertEquals(0, view.getKeyState());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(101), mMessages);
        assertSame(view, view.getMenuButton());
    }

    @Test
    public void restrictionLeavesQuickButtonsOffThroughSavedLayout() {
        EmuLayout full = new EmuLayout(mContext, 4);
        full.init(1f);
        full.updateLayout(mContext, 480, 800);
        // The unrestricted layout has a quick save area, which is the baseline for the restricted
        // one.
        assertFalse(full.getRect(EmuLayout.QUICKSAVE).isEmpty());

        EmuLayout lite = new EmuLayout(mContext, 4);
        // Restriction is set before init; the three quick items then get empty rects while MENU
        // keeps the same rect as the full layout.
        lite.setRestrictionEnabled(true);
        lite.init(1f);
        lite.updateLayout(mContext, 480, 800);
        for (int item : new int[] {EmuLayout.QUICKSAVE, EmuLayout.QUICKLOAD, EmuLayout.FASTFORWARD}) {
            assertTrue(lite.getRect(item).isEmpty());
        }
        assertEquals(full.getRect(EmuLayout.MENU), lite.getRect(EmuLayout.MENU));
        // The restricted layout also stores quicksave_enabled as false in the portrait default
        // layout preferences.
        assertFalse(mContext.getSharedPreferences("layout_default_portrait", Context.MODE_PRIVATE)
                .getBoolean("quicksave_enabled", true));
    }

    @Test
    public void layoutSaveSkipsAbsentItems() {
        LayoutPreferences.LayoutSettings settings = new LayoutPreferences.LayoutSettings();
        // The second rect is null; saving and loading with it must still restore the first rect
        // exactly.
        settings.rects = new Rect[] {new Rect(1, 2, 3, 4), null};
        LayoutPreferences.save(mContext, true, settings);
        LayoutPreferences.LayoutSettings loaded = new LayoutPreferences.LayoutSettings();
        loaded.rects = new Rect[] {new Rect(0, 0, 1, 1), null};
        LayoutPreferences.load(mContext, true, loaded);
        assertEquals(new Rect(1, 2, 3, 4), loaded.rects[0]);
    }

    private static void touch(EmuView view, int action, Rect rect) {
        long now = SystemClock.uptimeMillis();
        // A single touch at the exact centre of the item's rect, with no meta keys.
        view.onTouchEvent(MotionEvent.obtain(now, now, action, rect.exactCenterX(), rect.exactCenterY(), 0));
    }
}
