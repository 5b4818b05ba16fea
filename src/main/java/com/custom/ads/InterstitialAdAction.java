package com.custom.ads;

/**
 * What runs once an interstitial is closed, or at once when none is shown.
 */
public interface InterstitialAdAction {
    void doAction();
}
