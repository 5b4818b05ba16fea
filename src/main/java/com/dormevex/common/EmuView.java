package com.dormevex.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.emu.gba1x.R;

import java.nio.ByteBuffer;

/**
 * The game screen: draws the 240x160 frame the engine fills into the layout's screen rect, with
 * the virtual pad over it.
 */
public class EmuView extends View {
    private static final int WIDTH = 240;
    private static final int HEIGHT = 160;

    private final Handler mHandler;
    private final EmuLayout mLayout;
    private final EmuVirtualPad mPad;
    private final ByteBuffer mTexBuf = ByteBuffer.allocateDirect(WIDTH * HEIGHT * 4);
    /**
     * Filled on the emulation thread and drawn on the UI thread, always under its own lock.
     */
    private final Bitmap mBitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
    private final Paint mPaint = new Paint();
    private final Rect mScreenRect = new Rect();
    private boolean mHasFrame = false;
    private boolean mVPadEnabled;
    private volatile int mTurbo = 0;
    private int mFrame = 0;

    public EmuView(Context context, FrameLayout frame, Handler handler, EmuLayout layout, boolean hideVPad) {
        super(context);
        mHandler = handler;
        mLayout = layout;
        mPad = new EmuVirtualPad(handler);
        mVPadEnabled = !hideVPad;
        frame.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void init(Context context) {
        mPaint.setFilterBitmap(EmuPreferences.getBoolean(context, R.string.pref_key_view_smoothing, false));
        mPad.init(context);
    }

    public void uninit() {
        mPad.reset();
    }

    public void updateLayout() {
        mScreenRect.set(mLayout.getRect(EmuLayout.SCREEN));
        mPad.updateLayout(mLayout);
        invalidate();
    }

    public void onPause() {
        mPad.reset();
    }

    public void onResume() {
        invalidate();
    }

    public ByteBuffer getTexBuf() {
        return mTexBuf;
    }

    /**
     * Called on the emulation thread after the engine drew a frame into the buffer.
     */
    public void requestDrawFrame() {
        synchronized (mBitmap) {
            mTexBuf.rewind();
            mBitmap.copyPixelsFromBuffer(mTexBuf);
            mTexBuf.rewind();
            mHasFrame = true;
        }
        postInvalidate();
    }

    public void requestRender() {
        invalidate();
    }

    public Bitmap createScreenBitmap() {
        synchronized (mBitmap) {
            return mHasFrame ? mBitmap.copy(Bitmap.Config.ARGB_8888, false) : null;
        }
    }

    /**
     * Called once a frame on the emulation thread.
     */
    public int getKeyState() {
        return EmuKeyPad.applyTurbo(mPad.getKeyState(), mTurbo, mFrame++);
    }

    public void setTurbo(int turbo) {
        mTurbo = turbo;
    }

    public void setEnableToggleLR(boolean enabled) {
        mPad.setEnableToggleLR(enabled);
        postInvalidate();
    }

    public void setPad2Enabled(boolean enabled) {
        // The GBA has a single controller, so there is no second pad to switch to.
    }

    public void setSpeed(float speed) {
        mPad.setSpeed(speed);
        postInvalidate();
    }

    public void setVPadEnabled(boolean enabled) {
        mVPadEnabled = enabled;
        mPad.reset();
        postInvalidate();
    }

    /**
     * The view anchors the popup menu when the pad with its menu button shows; null otherwise.
     */
    public View getMenuButton() {
        return (mVPadEnabled && !mLayout.getRect(EmuLayout.MENU).isEmpty()) ? this : null;
    }

    public void reset() {
        mPad.reset();
        postInvalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mHandler.sendEmptyMessage(2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        synchronized (mBitmap) {
            canvas.drawBitmap(mBitmap, null, mScreenRect, mPaint);
        }
        if (mVPadEnabled) {
            mPad.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mVPadEnabled) {
            return false;
        }
        mPad.onTouchEvent(event);
        invalidate();
        return true;
    }

    public static void setDefaultPreferences(Context context) {
        EmuPreferences.setDefBoolean(context, R.string.pref_key_view_smoothing, false);
    }
}
