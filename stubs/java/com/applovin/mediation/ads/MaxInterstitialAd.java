// Stand-in for the AppLovin SDK: loads succeed for a non-empty unit id, showAd reports displayed then hidden at once,
// or a display failure when the activity is finishing; a destroyed ad reports nothing more.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;

public class MaxInterstitialAd {
    private final String mAdUnitId;
    private final MaxAd mAd;
    private final Activity mActivity;
    private MaxAdListener mListener;
    private boolean mReady;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        mAdUnitId = adUnitId;
        mAd = () -> mAdUnitId;
        mActivity = activity;
    }

    public void setListener(MaxAdListener listener) {
        mListener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            mReady = mAdUnitId != null && !mAdUnitId.isEmpty();
            if (mListener == null) {
                return;
            }
            if (mReady) {
                mListener.onAdLoaded(mAd);
            } else {
                mListener.onAdLoadFailed(mAdUnitId, () -> "Invalid ad unit id");
            }
        });
    }

    public boolean isReady() {
        return mReady;
    }

    public void showAd() {
        mReady = false;
        if (mListener != null && mActivity.isFinishing()) {
            mListener.onAdDisplayFailed(mAd, () -> "The app is not in the foreground");
        } else if (mListener != null) {
            mListener.onAdDisplayed(mAd);
            mListener.onAdHidden(mAd);
        }
    }

    public void destroy() {
        mListener = null;
    }
}
