/* Plain stand-in (not rebuilt) for Google Mobile Ads' LoadAdError; see AdView. */
package com.google.android.gms.ads;

/**
 * Keeps only a code and message, without the real class's getDomain().
 */
public final class LoadAdError {
    private final int code;
    private final String message;

    LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "{\"Code\":" + code + ",\"Message\":\"" + message + "\",\"Domain\":\"com.google.android.gms.ads\"}";
    }
}
