/*
 * Owns one streaming AudioTrack for the emulator's sound. Callers fill mBuffer, or the direct
 * buffer for native code, with one frame of samples, and write then pushes mBuffer to the track.
 * write needs a track, so isAvailable must be true before it is called. pause, resume and reset do
 * nothing while there is no track.
 */
package com.dormevex.common;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.emu.gba1x.R;

import java.nio.ByteBuffer;

/**
 * Plays the engine's sound: 44100 Hz stereo 16-bit, one frame of 735 samples per write.
 */
public class EmuAudio {
    private static final int SAMPLE_RATE = 44100;
    /**
     * 735 stereo samples at 2 bytes per channel give 735 × 2 × 2 = 2940 bytes, and 44100 / 735 =
     * 60 such writes per second.
     */
    private static final int BUFFER_LEN = 735 * 2 * 2;
    private final byte[] mBuffer = new byte[BUFFER_LEN];
    private final ByteBuffer mNativeBuffer = ByteBuffer.allocateDirect(BUFFER_LEN);
    private AudioTrack mTrack = null;

    /**
     * The track is only created when sound is enabled in the settings.
     */
    public void init(Context context) {
        // Any earlier track is released first, so calling init twice does not leave a track
        // playing.
        uninit();
        if (!EmuPreferences.getBoolean(context, R.string.pref_key_sound_enabled, true)) {
            return;
        }
        int minSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        // The track buffer holds at least four writes (11760 bytes), or the platform minimum if
        // that is larger, so several frames can be queued ahead.
        mTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, BUFFER_LEN * 4), AudioTrack.MODE_STREAM);
        mTrack.play();
    }

    public void uninit() {
        if (mTrack != null) {
            mTrack.stop();
            mTrack.release();
            mTrack = null;
        }
    }

    public byte[] getBuffer() {
        return mBuffer;
    }

    public ByteBuffer getNativeBuffer() {
        return mNativeBuffer;
    }

    public int getBufferLen() {
        return BUFFER_LEN;
    }

    public void write() {
        // In stream mode this blocks until all the bytes are queued.
        mTrack.write(mBuffer, 0, BUFFER_LEN);
    }

    public boolean isAvailable() {
        return mTrack != null;
    }

    public boolean isAudioLowLatency() {
        return false;
    }

    public void pause() {
        if (mTrack != null) {
            mTrack.pause();
        }
    }

    public void resume() {
        if (mTrack != null) {
            mTrack.play();
        }
    }

    /**
     * Drops queued sound; AudioTrack only flushes while paused or stopped.
     */
    public void reset() {
        if (mTrack != null) {
            mTrack.flush();
        }
    }

    public static void setDefaultPreferences(Context context) {
        EmuPreferences.setDefBoolean(context, R.string.pref_key_sound_enabled, true);
    }
}
