/*
 * Stand-in for the legacy Play Games connection (a GoogleApiClient built with the Games API; see
 * Games): connected while the local player is signed in. Only what the game asks of it is served.
 */
package com.google.android.gms.games;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.concurrent.TimeUnit;

/**
 * Reports connected exactly while Games has a stored local player; connecting changes nothing, so
 * callers must sign in through Games first.
 */
public class GamesApiClient extends GoogleApiClient {
    private final Context context;

    public GamesApiClient(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override public Context getContext() { return context; }
    @Override public boolean isConnected() { return Games.getSignedInAccount(context) != null; }
    @Override public boolean isConnecting() { return false; }
    @Override public boolean hasConnectedApi(Api<?> api) { return isConnected(); }
    @Override public ConnectionResult getConnectionResult(Api<?> api) { return ConnectionResult.RESULT_SUCCESS; }
    /**
     * Unlike the real client, connect starts nothing, and registered callbacks are never kept or
     * called.
     */
    @Override public void connect() { }
    @Override public ConnectionResult blockingConnect() { return ConnectionResult.RESULT_SUCCESS; }
    @Override public ConnectionResult blockingConnect(long timeout, TimeUnit unit) { return ConnectionResult.RESULT_SUCCESS; }
    @Override public void disconnect() { }
    @Override public void reconnect() { }
    @Override public PendingResult<Status> clearDefaultAccountAndReconnect() { throw new UnsupportedOperationException(); }
    @Override public void stopAutoManage(FragmentActivity activity) { }
    @Override public void registerConnectionCallbacks(ConnectionCallbacks callbacks) { }
    @Override public boolean isConnectionCallbacksRegistered(ConnectionCallbacks callbacks) { return false; }
    @Override public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) { }
    @Override public void registerConnectionFailedListener(OnConnectionFailedListener listener) { }
    @Override public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener listener) { return false; }
    @Override public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) { }
    @Override public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) { }
}
