package com.valtetor.soodexgame.game.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtetor.soodexgame.common.managers.UserMgr;
import com.valtetor.soodexgame.utils.SoodexApp;
import com.valtetor.wordsearch2.R;

/**
 * The bar at the top of the game, map, workshop and purchase screens: the balances, three buttons
 * (status, back to the map or menu, shop) and, in a game, its clock, words found and score. Modes:
 * 1 adventure objective without star times, 2 adventure objective with star times, 3 practice,
 * 4 workshop, 5 purchase, 6 adventure without objective, 7 map.
 */
public class StatusBar extends LinearLayout {
    public interface StatusBarCallbacks {
        void onStatusClick();
        void onMapClick();
        void onShopClick();
    }

    private StatusBarCallbacks callbacks;
    /**
     * 0 is no mode, so the layout stays as inflated until setMode runs.
     */
    private int mode = 0;

    public StatusBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.status_bar, this, true);
        // Clicks before setStatusBarCallbacks are ignored, and no click sound plays.
        findViewById(R.id.statusBar_btnStatus).setOnClickListener(v -> { if (callbacks != null) { SoodexApp.getSoundMgr().playClick(); callbacks.onStatusClick(); } });
        findViewById(R.id.statusBar_btnMap).setOnClickListener(v -> { if (callbacks != null) { SoodexApp.getSoundMgr().playClick(); callbacks.onMapClick(); } });
        findViewById(R.id.statusBar_btnShop).setOnClickListener(v -> { if (callbacks != null) { SoodexApp.getSoundMgr().playClick(); callbacks.onShopClick(); } });
        // The balances are filled in at once, before any mode is set.
        refreshCounters();
    }

    public void setStatusBarCallbacks(StatusBarCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void setMode(int mode) {
        this.mode = mode;
        refreshLayout();
    }

    /**
     * The game row shows in the game modes, without the clock in a practice game with the timer
     * off (its clock never runs); the status button only where an objective can be shown again,
     * the shop button everywhere but the shop.
     */
    public void refreshLayout() {
        boolean inGame = mode == 1 || mode == 2 || mode == 3 || mode == 6;
        findViewById(R.id.statusBar_layGame).setVisibility(inGame ? VISIBLE : GONE);
        // -1 in the third practice setting means the timer is off. Outside a game the whole game
        // row is GONE anyway.
        findViewById(R.id.statusBar_tvClock).setVisibility(mode == 3 && UserMgr.getPracticeState()[2] == -1 ? GONE : VISIBLE);
        // INVISIBLE rather than GONE keeps the button's space, so the other buttons stay where
        // they are.
        findViewById(R.id.statusBar_btnStatus).setVisibility(mode == 1 || mode == 2 ? VISIBLE : INVISIBLE);
        findViewById(R.id.statusBar_btnShop).setVisibility(mode == 5 ? INVISIBLE : VISIBLE);
        refreshCounters();
    }

    // shows the balances as they are stored now
    public void refreshCounters() {
        ((TextView) findViewById(R.id.statusBar_tvGold)).setText(String.valueOf(UserMgr.getScore()));
        ((TextView) findViewById(R.id.statusBar_tvGems)).setText(String.valueOf(UserMgr.getCoins()));
    }

    /**
     * A game's stats as Gameboard sends them: the clock in seconds (left in a timed game, played
     * otherwise, found words' bonus seconds included), the words found (-1 on a clock tick: no
     * change) and the score of the words found.
     */
    public void updateStats(boolean trackProgress, int clock, int wordsFound, int score, int bonusTime) {
        // With trackProgress false nothing is updated, the balances included.
        if (!trackProgress) return;
        ((TextView) findViewById(R.id.statusBar_tvClock)).setText(getContext().getString(R.string.SB_clock, clock / 60, clock % 60));
        // -1 (a clock tick) leaves the shown word count as it is.
        if (wordsFound >= 0) ((TextView) findViewById(R.id.statusBar_tvWords)).setText(getContext().getString(R.string.SB_words, wordsFound));
        ((TextView) findViewById(R.id.statusBar_tvScore)).setText(getContext().getString(R.string.SB_score, score));
        refreshCounters();
    }

    // shows the bar again as its mode sets it, with the balances as they are now
    public void reset() {
        // refreshLayout rereads the balances as well.
        refreshLayout();
    }
}
