// Stand-in for the AppLovin SDK: a loaded ad.
package com.applovin.mediation;

public interface MaxAd {
    String getAdUnitId();
}
