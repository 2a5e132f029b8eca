package com.valtetor.soodexgame.common.managers;

import android.os.Bundle;
import android.util.Log;

// the app's event log: each event goes to the system log under its name
public class FirebaseMgr extends ManagerBase {
    /**
     * Every event name below starts with this prefix.
     */
    public static final String eventPrefix = "sdx_";
    public static final String E_USAGE_EVENT = "sdx_usage";
    public static final String D_LEVEL = "sdx_dlevel";
    public static final String E_LEVEL = "sdx_elevel";
    private static final String TAG = "Events";

    public static void logEvent(String name, Bundle params) {
        // With null params only the name is logged.
        Log.i(TAG, params == null ? name : name + " " + params);
    }
}
