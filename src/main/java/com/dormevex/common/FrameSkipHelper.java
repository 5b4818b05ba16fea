package com.dormevex.common;

import android.content.Context;
import android.widget.FrameLayout;

import com.emu.gba1x.R;

/**
 * Paces the emulation thread at 60 frames per second times the speed. When behind, or while
 * fast-forwarding, frames are left undrawn, at most the frame-skip setting in a row. Audio is
 * written only at normal speed.
 */
public class FrameSkipHelper {
    /**
     * Past this many frames behind, the backlog is dropped instead of caught up.
     */
    private static final int MAX_BACKLOG_FRAMES = 10;
    private EmuAudio mAudio = null;
    private boolean mDrawFrame = true;
    private int mMaxSkip = 2;
    private long mNextFrameTime = 0;
    private int mSkipped = 0;
    private volatile float mSpeed = 1.0f;

    public FrameSkipHelper(Context context, FrameLayout frame) {
    }

    public void init(Context context, EmuAudio audio) {
        mMaxSkip = EmuPreferences.getInt(context, R.string.pref_key_other_frame_skip, 2);
        mAudio = audio;
        reset();
    }

    public void uninit() {
        mAudio = null;
    }

    /**
     * Restarts the timing from the next frame, e.g. after a pause.
     */
    public void reset() {
        mNextFrameTime = 0;
        mSkipped = 0;
        mDrawFrame = true;
    }

    /**
     * A layout change takes time on the UI thread, so the timing starts over.
     */
    public void updateLayout() {
        reset();
    }

    public void notifyStartFrame() {
        long now = System.nanoTime();
        if (mNextFrameTime == 0) {
            mNextFrameTime = now;
        }
        boolean behind = now - mNextFrameTime > getFrameNanos();
        mDrawFrame = !((behind || mSpeed > 1.0f) && mSkipped < mMaxSkip);
        mSkipped = mDrawFrame ? 0 : mSkipped + 1;
    }

    public void notifyEndFrame(int ret) {
        long frameNanos = getFrameNanos();
        mNextFrameTime += frameNanos;
        long wait = mNextFrameTime - System.nanoTime();
        if (wait > 0) {
            try {
                Thread.sleep(wait / 1000000L, (int) (wait % 1000000L));
            } catch (InterruptedException e) {
            }
        } else if (-wait > frameNanos * MAX_BACKLOG_FRAMES) {
            mNextFrameTime = System.nanoTime();
        }
    }

    public boolean shouldDrawFrame() {
        return mDrawFrame;
    }

    public boolean shouldWriteAudio() {
        return mSpeed == 1.0f && mAudio != null && mAudio.isAvailable();
    }

    public void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    public float getSpeed() {
        return mSpeed;
    }

    public void setSpeed(float speed) {
        mSpeed = speed;
    }

    private long getFrameNanos() {
        return (long) (1000000000L / (60 * mSpeed));
    }

    public static void setDefaultPreferences(Context context) {
        EmuPreferences.setDefInt(context, R.string.pref_key_other_frame_skip, 2);
    }
}
