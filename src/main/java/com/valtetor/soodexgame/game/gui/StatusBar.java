package com.valtetor.soodexgame.game.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtetor.soodexgame.common.managers.UserMgr;
import com.valtetor.soodexgame.utils.SoodexApp;
import com.valtetor.wordsearch2.R;

/**
 * The bar at the top of the game, map, workshop and purchase screens: the balances, the game's
 * progress, and three buttons (status, back to the map or menu, shop). Modes: 1 adventure
 * objective without star times, 2 adventure objective with star times, 3 practice, 4 workshop,
 * 5 purchase, 6 adventure without objective, 7 map.
 */
public class StatusBar extends LinearLayout {
    public interface StatusBarCallbacks {
        void onStatusClick();
        void onMapClick();
        void onShopClick();
    }

    private StatusBarCallbacks callbacks;
    private int mode = 0;

    public StatusBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.status_bar, this, true);
        findViewById(R.id.statusBar_btnStatus).setOnClickListener(v -> { if (callbacks != null) { SoodexApp.getSoundMgr().playClick(); callbacks.onStatusClick(); } });
        findViewById(R.id.statusBar_btnMap).setOnClickListener(v -> { if (callbacks != null) { SoodexApp.getSoundMgr().playClick(); callbacks.onMapClick(); } });
        findViewById(R.id.statusBar_btnShop).setOnClickListener(v -> { if (callbacks != null) { SoodexApp.getSoundMgr().playClick(); callbacks.onShopClick(); } });
        refreshCounters();
    }

    public void setStatusBarCallbacks(StatusBarCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void setMode(int mode) {
        this.mode = mode;
        refreshLayout();
    }

    // the screens' modes show the progress only in a game, the shop button everywhere but the shop
    public void refreshLayout() {
        boolean inGame = mode == 1 || mode == 2 || mode == 3 || mode == 6;
        findViewById(R.id.statusBar_tvProgress).setVisibility(inGame ? VISIBLE : GONE);
        findViewById(R.id.statusBar_btnStatus).setVisibility(inGame ? VISIBLE : INVISIBLE);
        findViewById(R.id.statusBar_btnShop).setVisibility(mode == 5 ? INVISIBLE : VISIBLE);
    }

    // shows the balances as they are stored now
    public void refreshCounters() {
        ((TextView) findViewById(R.id.statusBar_tvGold)).setText(String.valueOf(UserMgr.getScore()));
        ((TextView) findViewById(R.id.statusBar_tvGems)).setText(String.valueOf(UserMgr.getCoins()));
    }

    // the game's progress: words found of the words on the board
    public void updateStats(boolean trackProgress, int wordCount, int letterCount, int wordsDiscovered, int lettersDiscovered) {
        if (trackProgress && wordCount >= 0)
            ((TextView) findViewById(R.id.statusBar_tvProgress)).setText(getContext().getString(R.string.SB_progress, wordsDiscovered, wordCount));
    }

    // clears the progress and shows the balances again
    public void reset() {
        ((TextView) findViewById(R.id.statusBar_tvProgress)).setText("");
        refreshCounters();
    }
}
