/* Plain stand-in (not rebuilt) for Google Mobile Ads' AdListener; see AdView. */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError adError) {
    }
}
