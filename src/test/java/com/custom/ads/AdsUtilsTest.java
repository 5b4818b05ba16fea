/*
 * Checks that AdsUtils.showInterstitialAd runs the given action once per call, in admob mode, in
 * mediation mode, with and without a loaded ad, and when a loaded ad cannot be shown. Each call's
 * action adds one to mRuns, so each test expects the count of its show calls.
 */
package com.custom.ads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsUtilsTest {
    /**
     * JUnit makes a new instance for each test, so the count starts at 0 in each.
     */
    private int mRuns;

    /**
     * Starts loading the interstitial and runs the tasks posted to the main looper, so load
     * callbacks land before the next step.
     */
    private static void loadAd(Activity activity) {
        AdsUtils.initInterstitial(activity);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void admobRunsActionWithoutAndAfterAd() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The first show passes false and comes before any load; the second passes true after a
        // load. Both must run the action, giving 2.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("mediation", false).apply();
        AdsUtils.showInterstitialAd(false, activity, () -> mRuns++);
        loadAd(activity);
        AdsUtils.showInterstitialAd(true, activity, () -> mRuns++);
        assertEquals(2, mRuns);
    }

    @Test
    public void mediationRunsActionWhenNoAdReadyAndAfterAd() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(activity);
        // An empty unit id first, so the first show has no ad ready; then a real id and a reload,
        // and the second show runs the action after the ad, giving 2.
        p.edit().putBoolean("mediation", true).putString("applovinInterstitial", "").apply();
        loadAd(activity);
        AdsUtils.showInterstitialAd(true, activity, () -> mRuns++);
        p.edit().putString("applovinInterstitial", "unit-1").apply();
        loadAd(activity);
        AdsUtils.showInterstitialAd(true, activity, () -> mRuns++);
        assertEquals(2, mRuns);
    }

    @Test
    public void actionRunsWhenLoadedAdFailsToShow() {
        for (boolean mediation : new boolean[] {false, true}) {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("mediation", mediation)
                    .putString("applovinInterstitial", "unit-1").apply();
            loadAd(activity);
            // Finishing the activity before showing leaves the loaded ad unable to show; the
            // action must still run once per mode, so the two passes give 2.
            activity.finish();
            AdsUtils.showInterstitialAd(true, activity, () -> mRuns++);
        }
        assertEquals(2, mRuns);
    }
}
