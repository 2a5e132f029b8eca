/*
 * Plain stand-in (not rebuilt) for AppLovin MAX (com.applovin.mediation), which no registry here
 * serves, written from GameFragment's calls. The MaxAdView is a real, empty ViewGroup that fills no
 * ad: each loadAd reports a no-fill failure (MAX's NO_FILL, 204) to its listener on the main thread,
 * so the game's own back-off and house banner run. A destroyed view reports nothing more. Named in
 * the README.
 */
package com.applovin.mediation.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;

public class MaxAdView extends FrameLayout {
    private static final MaxError NO_FILL = new MaxError() {
        @Override
        public int getCode() {
            return 204;
        }

        @Override
        public String getMessage() {
            return "No Fill";
        }

        @Override
        public String toString() {
            return "MaxError{code=204, message=\"No Fill\"}";
        }
    };

    private final String adUnitId;
    private MaxAdViewAdListener listener;

    public MaxAdView(String adUnitId, Context context) {
        super(context);
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onAdLoadFailed(adUnitId, NO_FILL);
            }
        });
    }

    public void destroy() {
        listener = null;
    }
}
