package com.valtetor.soodexgame.utils;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesApiClient;

import com.valtetor.library.crypt.SoodexCrypt;
import com.valtetor.soodexgame.common.managers.DBMgr;
import com.valtetor.soodexgame.common.managers.FirebaseMgr;
import com.valtetor.soodexgame.common.managers.SPMgr;
import com.valtetor.soodexgame.common.managers.SoundMgr;
import com.valtetor.soodexgame.common.managers.UserMgr;
import com.valtetor.soodexgame.game.managers.GameConfig;
import com.valtetor.soodexgame.game.managers.MapMgr;
import com.valtetor.soodexgame.game.managers.MilestonesMgr;
import com.valtetor.soodexgame.utils.billing.BillingManager;
import com.valtetor.soodexgame.game.managers.LevelsMgr;
import com.valtetor.soodexgame.game.managers.WorkshopMgr;
import com.valtetor.wordsearch2.R;

import java.util.UUID;

// the application: creates the managers once and hands them out statically
public class SoodexApp extends Application {
    private static final String LOG_TAG = "WordSearch2";
    public static boolean loadingInProgress = false;

    /**
     * AD picks the one ad picture of a game; ROOT picks any named file in the game's folder.
     */
    public enum ImageType { AD, ROOT }

    private static SoodexApp instance;
    /**
     * These are static, so they live as long as the process. Every getter returns null until
     * onCreate has run.
     */
    private static SPMgr spMgr;
    private static SoundMgr soundMgr;
    private static UserMgr userMgr;
    private static LevelsMgr levelsMgr;
    private static WorkshopMgr workshopMgr;
    private static MilestonesMgr milestonesMgr;
    private static MapMgr mapMgr;
    private static GameConfig gameConfig;
    private static GoogleApiClient apiClient;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the managers are made, because static helpers such as getCryptKey, isOnline
        // and getSignedInAccount read instance.
        instance = this;
        // The settings store comes first. The setting getters below (getClientId, isTestMode,
        // isReady, the server addresses) all read spMgr.
        spMgr = new SPMgr(this);
        soundMgr = new SoundMgr();
        userMgr = new UserMgr(this);
        levelsMgr = new LevelsMgr(this);
        workshopMgr = new WorkshopMgr();
        milestonesMgr = new MilestonesMgr(this);
        mapMgr = new MapMgr(this);
        gameConfig = new GameConfig();
        apiClient = new GamesApiClient(this);
    }

    ///******** MANAGERS ********///
    public static SPMgr getSPMgr() { return spMgr; }

    public static SoundMgr getSoundMgr() { return soundMgr; }

    public static UserMgr getUserMgr() { return userMgr; }

    public static LevelsMgr getLevelsMgr() { return levelsMgr; }

    // the workshop's build
    public static WorkshopMgr getBuildState() { return workshopMgr; }

    public static MilestonesMgr getMilestonesMgr() { return milestonesMgr; }

    public static MapMgr getMapMgr() { return mapMgr; }

    public static DBMgr getDatabase() { return DBMgr.getInstance(); }

    public static GameConfig getGameConfig() { return gameConfig; }

    // the billing connection, made on first use with the products the shop sells (the gem packs'
    // ids read as the purchase screen reads them); owning the ad-free product turns the ads off
    public BillingManager getBillingManager() {
        // The consumable ids are stored encrypted and are decrypted in place with getCryptKey.
        // Every call reads and decrypts the resource again.
        String[] consumableSkus = getResources().getStringArray(R.array.PU_consumableSkus);
        for (int i = 0; i < consumableSkus.length; i++)
            consumableSkus[i] = SoodexCrypt.decrypt(getCryptKey(), consumableSkus[i]);
        // The in-app, subscription and ad-free ids are passed exactly as the resources hold them.
        return BillingManager.getInstance(this, getResources().getStringArray(R.array.PU_inAppSkus),
                consumableSkus, getResources().getStringArray(R.array.PU_subscriptionSkus), getString(R.string.PU_sku_adFree));
    }

    // the key the hidden product ids are read with
    public static String getCryptKey() { return instance.getString(R.string.PU_cryptKey); }

    // the app's billing public key: not in the project, so every purchase signature is refused
    public static String getPublicKey() { return null; }

    // the signed-in player, who may purchase
    public static GoogleSignInAccount getCurrentUser() { return getSignedInAccount(); }

    ///******** PLAY GAMES ********///
    // the player signed in to Play Games, null if none (MainActivity.showLogin signs in)
    public static GoogleSignInAccount getSignedInAccount() { return Games.getSignedInAccount(instance); }

    // the legacy Play Games connection the leaderboard score goes through, connected while signed in
    public static GoogleApiClient getApiClient() { return apiClient; }

    ///******** LOGGING ********///
    public static String getLogTag() { return LOG_TAG; }

    /**
     * String.valueOf turns a null message into "null", since Log refuses a null message.
     */
    public static void log(String tag, String msg) { Log.v(tag, String.valueOf(msg)); }

    public static void logDebug(String tag, String msg) { Log.d(tag, String.valueOf(msg)); }

    public static void logInfo(String tag, String msg) { Log.i(tag, String.valueOf(msg)); }

    public static void logWarning(String tag, String msg) { Log.w(tag, String.valueOf(msg)); }

    public static void logError(String tag, String msg) { Log.e(tag, String.valueOf(msg)); }

    /**
     * getMessage() may be null, so it goes through String.valueOf like the messages above.
     */
    public static void logException(Throwable t) { Log.e(LOG_TAG, String.valueOf(t.getMessage()), t); }

    public static void reportException(Throwable t, String info) { Log.e(LOG_TAG, info, t); }

    // per-level analytics events are sent only when this setting is on
    public static boolean isExtraTrackingEnabled() { return spMgr.getBoolean("sp_cg016", false); }

    // names the screen the player is on in the event log
    public static void setCurrentScreen(String screenName) { FirebaseMgr.logEvent("screen_" + screenName, null); }

    // a value worth seeing when a report comes in
    public static void setDebugValue(String key, Object value) { Log.d(LOG_TAG, key + "=" + value); }

    // keeps a named value about the player (tracking properties such as the current level)
    public static void saveSetting(String key, String value) { spMgr.putString("sdx_" + key, value); }

    ///******** ENVIRONMENT ********///
    public static int getAppVersion() {
        try {
            // versionCode is the int build number of the installed package.
            return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup names the app's own package, so this is not expected to run. 0 then
            // stands for unknown.
            return 0;
        }
    }

    public static String getAppPackage() { return instance.getPackageName(); }

    public static String getAppName() { return instance.getString(R.string.app_name); }

    // this install's id, made once
    public static String getClientId() {
        // A null default marks the first call. The new id is written back at once, so later calls
        // return the same one.
        String clientId = spMgr.getString("sp_cg015", null);
        if (clientId == null) {
            // A random UUID, tied neither to the device nor to the player's account.
            clientId = UUID.randomUUID().toString();
            spMgr.putString("sp_cg015", clientId);
        }
        return clientId;
    }

    // the game server's addresses are settings; both default to the local server on this machine
    public static String getMainWsUrl() { return spMgr.getString("sp_ws001", "http://127.0.0.1:8790/ws"); }

    public static String getBackupWsUrl() { return spMgr.getString("sp_ws002", "http://127.0.0.1:8790/ws_backup"); }

    // the server's clock at the last reply that carried it, 0 before any
    public static long getLastServerSyncMillis() { return spMgr.getLong("sp_ws003", 0); }

    /**
     * This stores the server's clock, not the device's, so anything compared with it must be in
     * server time too.
     */
    public static void setLastServerSyncMillis(long serverMillis) { spMgr.putLong("sp_ws003", serverMillis); }

    // the rating prompt needs the store, so a connection
    public static boolean canShowRate() { return isOnline(); }

    // this game's id in the maker's catalogue
    public static String getGameId() { return instance.getString(R.string.MG_gameId); }

    // where the house ads' pictures are, a format of the game id and the file name: shipped with the
    // app, one ad picture per game for every language (the file name is left out) and its icon
    public static String getImageUrlFormat(ImageType type) {
        return type == ImageType.AD ? "file:///android_asset/games/%1$d/ads.png" : "file:///android_asset/games/%1$d/%2$s";
    }

    // test mode shows the ad networks' test ads
    public static boolean isTestMode() { return spMgr.getBoolean("sp_cg020", false); }

    public static String getTestBannerId(Context context) { return context.getString(R.string.ADMOB_TEST_BANNER_ID); }

    public static boolean isOnline() {
        // cm can be null when the service is missing, and then the device counts as offline.
        ConnectivityManager cm = (ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A network that exists but is not connected also counts as offline.
        return info != null && info.isConnected();
    }

    // true once the player went through the first-run screen
    public static boolean isReady() { return spMgr.getBoolean("sp_cg014", false); }

    public static void setReady() { spMgr.putBoolean("sp_cg014", true); }

    ///******** LEVELS ********///
    // 35 levels a map page: the 280 of the level tables
    public static int getTotalLevels() {
        // The page count is a string resource parsed here, so a non-numeric value throws
        // NumberFormatException. For example, 8 pages give 8 * 35 = 280 levels.
        return Integer.valueOf(instance.getString(R.string.MAPDATA_TOTAL_PAGES)) * 35;
    }

    // the last level is the portal the map ends with
    public static int getPortalLevel() { return getTotalLevels(); }

    // the last level is replayed as a level built from a random earlier one
    public static int getRandomLevel() { return getTotalLevels(); }
}
