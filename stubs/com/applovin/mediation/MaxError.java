/* Plain stand-in (not rebuilt) for AppLovin MAX's MaxError; see ads.MaxAdView. */
package com.applovin.mediation;

public interface MaxError {
    int getCode();

    String getMessage();
}
