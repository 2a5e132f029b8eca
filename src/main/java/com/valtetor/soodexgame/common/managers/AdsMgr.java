package com.valtetor.soodexgame.common.managers;

import com.valtetor.soodexgame.utils.SoodexApp;

// the ads' state: banner load attempts in a row, banner heights, which network serves banners
public class AdsMgr extends ManagerBase {
    /**
     * This is held in memory only, so the count starts at 0 again in every process.
     */
    private static int bannerAttempts = 0;

    public static int getBannerAttempts() { return bannerAttempts; }

    public static void addBannerAttempt() { bannerAttempts++; }

    public static void resetBannerAttempts() { bannerAttempts = 0; }

    // the height a loaded banner took, per screen orientation
    public static void setBannerHeight(int orientation, int heightPx) {
        // The orientation value is appended to the key, so each orientation keeps its own height.
        SoodexApp.getSPMgr().putInt("sp_ad001_" + orientation, heightPx);
    }

    // banners come from AppLovin MAX when the setting says so, else from AdMob
    public static boolean useApplovin() {
        return SoodexApp.getSPMgr().getBoolean("sp_ad002", false);
    }

    // the campaign id the store links carry
    public static String getTrackingId() {
        // This is "organic" when no campaign id was stored.
        return SoodexApp.getSPMgr().getString("sp_ad003", "organic");
    }

    // after a purchase screen or ad returns: the banner attempts start again
    public static void refreshAdsState() {
        resetBannerAttempts();
    }
}
