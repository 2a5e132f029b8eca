package com.valtetor.soodexgame.tasks;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.valtetor.soodexgame.common.gui.MainActivity;
import com.valtetor.soodexgame.common.managers.WSMgr;

// a fragment without a view: syncs the player with the game server off the main thread, then
// refreshes the screen and removes itself
public class TF_wsSyncUser extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler is made on the main looper so the work posted after the network call runs on
        // the main thread, where views may be touched.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                new WSMgr().syncUser();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // getActivity() is null once the fragment is detached, for example when
                        // the activity went away during the sync. Then nothing is refreshed or
                        // removed.
                        MainActivity ma = (MainActivity) getActivity();
                        if (ma == null) return;
                        ma.refreshViews();
                        // This allows state loss because the sync can finish after the activity
                        // saved its state, where a plain commit would throw.
                        ma.getSupportFragmentManager().beginTransaction().remove(TF_wsSyncUser.this).commitAllowingStateLoss();
                    }
                });
            }
        }).start();
    }
}
