package com.valtetor.library.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.valtetor.library.GamesSoodex;

/**
 * The house banner: advertises one of the maker's other games, chosen from the one running.
 */
public class BannerView_Soodex extends AppCompatTextView {
    /**
     * -1 until setFromGameID has chosen a game.
     */
    private int gameID = -1;

    public BannerView_Soodex(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // picks the game to advertise, the one after currentGameId in the catalogue, and shows its name and description
    public void setFromGameID(int currentGameId) {
        // Throws IllegalArgumentException when the catalogue holds no game other than the running
        // one.
        GamesSoodex game = GamesSoodex.next(getContext(), currentGameId);
        gameID = game.getGameId();
        setText(game.getName() + "\n" + game.getShortDescription());
    }

    public int getGameID() {
        return gameID;
    }
}
