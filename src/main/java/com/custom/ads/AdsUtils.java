/*
 * Loads and shows one interstitial at a time, from either AppLovin MAX or AdMob as picked by the
 * "mediation" preference on each call. Ad unit ids are read from the default shared preferences.
 * The loaded ads and a failure counter live in static fields shared by every caller. A failed load
 * retries itself after an exponential delay. showInterstitialAd runs the caller's action right
 * away when it skips the ad or has none ready, and otherwise runs it from the ad's dismiss or
 * display-failure callback, usually after requesting the next ad.
 */
package com.custom.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.concurrent.TimeUnit;

public class AdsUtils {

    private static final String TAG = AdsUtils.class.getName();
    private static InterstitialAd interstitialAd = null;
    private static MaxInterstitialAd maxInterstitialAd = null;
    /**
     * The counter is shared by both networks' failure handlers and is only ever incremented, so
     * once it reaches 6 every later retry waits 64 seconds.
     */
    private static int retry = 0;

    private AdsUtils() {
    }

    /**
     * Initializes the Google Mobile Ads SDK, then starts the first load from whichever network the
     * preference selects.
     */
    public static void initInterstitial(Activity activity) {
        MobileAds.initialize(activity);
        loadInterstitial(activity);
    }

    /**
     * The network is read from preferences on every call, so a changed "mediation" value takes
     * effect on the next load or retry.
     */
    private static void loadInterstitial(Activity activity) {
        if (shouldUseMediation(activity)) {
            loadApplovinInterstitial(activity);
        } else {
            loadAdmobInterstitial(activity);
        }
    }

    private static void loadApplovinInterstitial(Activity activity) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        String applovinInterstitialId = sharedPreferences.getString("applovinInterstitial", "");
        // The replaced ad is destroyed, so its listener no longer starts retries of its own.
        if (maxInterstitialAd != null) {
            maxInterstitialAd.destroy();
        }
        // The new instance replaces the static field, and showInterstitialAd checks readiness on
        // this latest instance.
        maxInterstitialAd = new MaxInterstitialAd(applovinInterstitialId, activity);

        MaxAdListener maxAdListener = new MaxAdListener() {
            @Override
            public void onAdLoaded(MaxAd ad) {
                Log.d("InterstitialActivity", "onAdLoaded = " + ad.getAdUnitId());
            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error) {
                Log.d("InterstitialActivity", "adUnitId = " + adUnitId + " error.getMessage() = " + error.getMessage());
                // The counter is incremented before the delay is computed: the first failure waits
                // 2^1 = 2 s, the second 4 s, and the sixth and later ones 2^6 = 64 s.
                retry++;

                // Exponential backoff, capped at 64 seconds; stops once the activity is destroyed
                long retryInMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retry)));
                new Handler().postDelayed(() -> {
                    if (!activity.isDestroyed()) AdsUtils.loadInterstitial(activity);
                }, retryInMillis);
            }

            @Override
            public void onAdClicked(MaxAd ad) {

            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {

            }

            @Override
            public void onAdDisplayed(MaxAd ad) {

            }

            @Override
            public void onAdHidden(MaxAd ad) {

            }
        };
        // This listener only reacts to load results; showInterstitialAd installs its own listener
        // before showing.
        maxInterstitialAd.setListener(maxAdListener);
        maxInterstitialAd.loadAd();
    }

    private static void loadAdmobInterstitial(Activity activity) {
        if (interstitialAd != null && interstitialAd.getAdUnitId().equals("")) {
            return;
        }
        AdRequest adRequest = new AdRequest.Builder().build();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        String admobInterstitialId = sharedPreferences.getString("admobInterstitial", "ca-app-pub-3940256099942544/1033173712");
        InterstitialAd.load(activity, admobInterstitialId, adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd newInterstitialAd) {
                        // Only a successful load fills the field, and showInterstitialAd treats
                        // null as "no AdMob ad ready".
                        interstitialAd = newInterstitialAd;
                        Log.d(TAG, "onAdLoaded");
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        Log.d(TAG, loadAdError.getMessage());
                        // Clearing the field makes showInterstitialAd skip showing until a later
                        // load succeeds.
                        interstitialAd = null;

                        String error =
                                String.format(
                                        "domain: %s, code: %d, message: %s",
                                        loadAdError.getDomain(), loadAdError.getCode(), loadAdError.getMessage());
                        Log.d(TAG, error);
                        retry++;

                        // Exponential backoff, capped at 64 seconds; stops once the activity is destroyed
                        long retryInMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retry)));
                        new Handler().postDelayed(() -> {
                            if (!activity.isDestroyed()) AdsUtils.loadInterstitial(activity);
                        }, retryInMillis);
                    }
                });
    }

    /**
     * When showAd is false, no ad is shown: a load is started and the action runs at once.
     */
    public static void showInterstitialAd(Boolean showAd, Activity activity, InterstitialAdAction interstitialAdAction) {
        if (showAd) {
            if (shouldUseMediation(activity)) {
                // With no ready MAX ad, a load is requested and the action runs immediately
                // instead of waiting for it.
                if (maxInterstitialAd == null || !maxInterstitialAd.isReady()) {
                    loadInterstitial(activity);
                    interstitialAdAction.doAction();
                } else {
                    // The listener is swapped just before showing, so the caller's action is
                    // delayed until the user closes the ad or it fails to display, and the next ad
                    // is requested in both cases.
                    maxInterstitialAd.setListener(new MaxAdListener() {
                        @Override
                        public void onAdLoaded(MaxAd ad) {

                        }

                        @Override
                        public void onAdLoadFailed(String adUnitId, MaxError error) {

                        }

                        @Override
                        public void onAdClicked(MaxAd ad) {

                        }

                        @Override
                        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                            AdsUtils.loadInterstitial(activity);
                            interstitialAdAction.doAction();
                        }

                        @Override
                        public void onAdDisplayed(MaxAd ad) {

                        }

                        @Override
                        public void onAdHidden(MaxAd ad) {
                            // loadInterstitial destroys this shown instance and builds a fresh
                            // one, so the shown ad is not reused.
                            AdsUtils.loadInterstitial(activity);
                            interstitialAdAction.doAction();
                        }
                    });

                    maxInterstitialAd.showAd();
                }
            } else {
                // An AdMob interstitial is single use; both the dismiss and failed-show callbacks
                // clear the field, so the same ad is never shown twice.
                if (interstitialAd != null) {
                    // The callback must be set before show so that dismissal and display failure
                    // are reported to this call.
                    interstitialAd.setFullScreenContentCallback(
                            new FullScreenContentCallback() {
                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    interstitialAd = null;
                                    Log.d(TAG, "The ad was dismissed.");
                                    loadInterstitial(activity);
                                    interstitialAdAction.doAction();
                                }

                                @Override
                                public void onAdFailedToShowFullScreenContent(AdError adError) {
                                    // After a failed show the caller's action still runs.
                                    interstitialAd = null;
                                    // No new load starts here; the next AdMob load begins the next
                                    // time loadInterstitial runs, for example through a later
                                    // showInterstitialAd call.
                                    Log.d(TAG, "The ad failed to show. addError = " + adError.getMessage());
                                    interstitialAdAction.doAction();
                                }

                                @Override
                                public void onAdShowedFullScreenContent() {
                                    Log.d(TAG, "The ad was shown.");
                                }
                            });
                    interstitialAd.show(activity);
                } else {
                    // With no AdMob ad loaded, a load is started and the action runs without
                    // waiting for it.
                    loadInterstitial(activity);
                    interstitialAdAction.doAction();
                }
            }
            return;
        }
        // Reached only when showAd is false, since the true branch returns above.
        loadInterstitial(activity);
        interstitialAdAction.doAction();
    }

    private static Boolean shouldUseMediation(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing "mediation" key defaults to true, so AppLovin is used unless false has been
        // stored.
        return sharedPreferences.getBoolean("mediation", true);
    }
}
