package com.dormevex.common;

/**
 * Runs the emulation loop on its own thread: onEmuThreadStart once, then emulateFrame until it
 * returns false or stop is called.
 */
public class EmuThread {
    public interface Callback {
        void onEmuThreadStart();

        boolean emulateFrame();
    }

    private final Callback mCallback;
    private Thread mThread = null;
    private volatile boolean mStopRequested = false;

    public EmuThread(Callback callback) {
        mCallback = callback;
    }

    public void start() {
        mStopRequested = false;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                mCallback.onEmuThreadStart();
                while (!mStopRequested && mCallback.emulateFrame()) {
                }
            }
        });
        mThread.start();
    }

    /**
     * Returns once the thread has ended; afterwards isStarted is false.
     */
    public void stop() {
        if (mThread == null) {
            return;
        }
        mStopRequested = true;
        try {
            mThread.join();
        } catch (InterruptedException e) {
        }
        mThread = null;
    }

    public boolean isStarted() {
        return mThread != null;
    }

    public boolean isAlive() {
        return mThread != null && mThread.isAlive();
    }
}
