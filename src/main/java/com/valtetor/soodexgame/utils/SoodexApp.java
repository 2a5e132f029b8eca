package com.valtetor.soodexgame.utils;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.GoogleApiClient;

import com.valtetor.soodexgame.common.managers.SPMgr;
import com.valtetor.soodexgame.common.managers.SoundMgr;
import com.valtetor.soodexgame.common.managers.UserMgr;
import com.valtetor.soodexgame.game.managers.WorkshopMgr;
import com.valtetor.soodexgame.game.managers.BuildState;
import com.valtetor.soodexgame.game.managers.LevelsMgr;
import com.valtetor.wordsearch2.R;

import java.util.UUID;

// the application: creates the managers once and hands them out statically
public class SoodexApp extends Application {
    private static final String LOG_TAG = "WordSearch2";
    public static boolean loadingInProgress = false;

    public enum ImageType { AD, ROOT }

    private static SoodexApp instance;
    private static SPMgr spMgr;
    private static SoundMgr soundMgr;
    private static UserMgr userMgr;
    private static WorkshopMgr workshopMgr;
    private static LevelsMgr levelsMgr;
    private static BuildState buildState;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        spMgr = new SPMgr(this);
        soundMgr = new SoundMgr();
        userMgr = new UserMgr(this);
        workshopMgr = new WorkshopMgr();
        levelsMgr = new LevelsMgr(this);
        buildState = new BuildState();
    }

    ///******** MANAGERS ********///
    public static SPMgr getSPMgr() { return spMgr; }

    public static SoundMgr getSoundMgr() { return soundMgr; }

    public static UserMgr getUserMgr() { return userMgr; }

    public static WorkshopMgr getWorkshopMgr() { return workshopMgr; }

    public static LevelsMgr getLevelsMgr() { return levelsMgr; }

    public static BuildState getBuildState() { return buildState; }

    ///******** PLAY GAMES ********///
    // the player signed in to Play Games, null if none
    public static GoogleSignInAccount getSignedInAccount() { return GoogleSignIn.getLastSignedInAccount(instance); }

    // the legacy Play Games client; this build connects none (scores go through getSignedInAccount)
    public static GoogleApiClient getApiClient() { return null; }

    ///******** LOGGING ********///
    public static String getLogTag() { return LOG_TAG; }

    public static void log(String tag, String msg) { Log.v(tag, String.valueOf(msg)); }

    public static void logDebug(String tag, String msg) { Log.d(tag, String.valueOf(msg)); }

    public static void logInfo(String tag, String msg) { Log.i(tag, String.valueOf(msg)); }

    public static void logWarning(String tag, String msg) { Log.w(tag, String.valueOf(msg)); }

    public static void logError(String tag, String msg) { Log.e(tag, String.valueOf(msg)); }

    public static void logException(Throwable t) { Log.e(LOG_TAG, String.valueOf(t.getMessage()), t); }

    public static void reportException(Throwable t, String info) { Log.e(LOG_TAG, info, t); }

    // per-level analytics events are sent only when this setting is on
    public static boolean isExtraTrackingEnabled() { return spMgr.getBoolean("sp_cg016", false); }

    // keeps a named value about the player (tracking properties such as the current level)
    public static void saveSetting(String key, String value) { spMgr.putString("sdx_" + key, value); }

    ///******** ENVIRONMENT ********///
    public static int getAppVersion() {
        try {
            return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static String getAppPackage() { return instance.getPackageName(); }

    public static String getAppName() { return instance.getString(R.string.app_name); }

    // this install's id, made once
    public static String getClientId() {
        String clientId = spMgr.getString("sp_cg015", null);
        if (clientId == null) {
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

    public static void setLastServerSyncMillis(long serverMillis) { spMgr.putLong("sp_ws003", serverMillis); }

    public static boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // true once the player went through the first-run screen
    public static boolean isReady() { return spMgr.getBoolean("sp_cg014", false); }

    public static void setReady() { spMgr.putBoolean("sp_cg014", true); }

    ///******** LEVELS ********///
    public static int getTotalLevels() {
        return Integer.valueOf(instance.getString(R.string.MAPDATA_TOTAL_PAGES)) * 35;
    }

    // the last level is replayed as a level built from a random earlier one
    public static int getRandomLevel() { return getTotalLevels(); }
}
