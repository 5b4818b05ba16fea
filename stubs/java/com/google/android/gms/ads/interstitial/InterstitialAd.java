// Stand-in for the AdMob SDK: loads succeed for a non-empty unit id, show reports shown then dismissed at once,
// or fails to show when the activity is finishing.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public class InterstitialAd {
    private final String mAdUnitId;
    private FullScreenContentCallback mCallback;

    private InterstitialAd(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.isEmpty()) {
                callback.onAdFailedToLoad(new LoadAdError(1, "Invalid ad unit id", "stand-in"));
            } else {
                callback.onAdLoaded(new InterstitialAd(adUnitId));
            }
        });
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        mCallback = callback;
    }

    public void show(Activity activity) {
        if (mCallback != null && activity.isFinishing()) {
            mCallback.onAdFailedToShowFullScreenContent(new AdError(3, "The app is not in the foreground", "stand-in"));
        } else if (mCallback != null) {
            mCallback.onAdShowedFullScreenContent();
            // Dismissal comes straight after showing here, while AdMob reports it only once the
            // user closes the ad.
            mCallback.onAdDismissedFullScreenContent();
        }
    }
}
