/*
 * Plain stand-in (not rebuilt) for Google Mobile Ads' ResponseInfo; see AdView. No ad ever loads,
 * so none is made: AdView.getResponseInfo() answers null.
 */
package com.google.android.gms.ads;

public final class ResponseInfo {
    private ResponseInfo() {
    }

    public String getMediationAdapterClassName() {
        return null;
    }
}
