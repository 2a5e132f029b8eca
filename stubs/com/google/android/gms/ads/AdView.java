/*
 * Plain stand-in (not rebuilt) for Google Mobile Ads (com.google.android.gms.ads), which no
 * registry here serves, written from GameFragment's calls. The AdView is a real, empty ViewGroup
 * that fills no ad: each loadAd reports a no-fill failure (AdRequest.ERROR_CODE_NO_FILL) to its
 * listener on the main thread, so the game's own back-off and house banner run. A destroyed view
 * reports nothing more. Named in the README.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdSize adSize;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    // no network is asked for an ad, so the unit id is not kept
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    // like the real view before an ad has loaded
    public ResponseInfo getResponseInfo() {
        return null;
    }

    public void loadAd(AdRequest adRequest) {
        // Unset size or unit id goes unchecked here; the real AdView throws IllegalStateException.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adListener != null) {
                adListener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill."));
            }
        });
    }

    public void destroy() {
        adListener = null;
    }
}
