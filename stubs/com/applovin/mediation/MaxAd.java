/* Plain stand-in (not rebuilt) for AppLovin MAX's MaxAd; see ads.MaxAdView. No ad ever loads, so nothing implements it. */
package com.applovin.mediation;

public interface MaxAd {
}
