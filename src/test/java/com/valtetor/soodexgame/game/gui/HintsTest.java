package com.valtetor.soodexgame.game.gui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.valtetor.soodexgame.common.gui.MainActivity;
import com.valtetor.soodexgame.common.managers.UserMgr;
import com.valtetor.soodexgame.utils.SoodexApp;
import com.valtetor.wordsearch2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HintsTest {
    // job 3: a hint costs a life and marks the next word; without lives hints are bought or watched for
    @Test
    public void hintsUseLivesAndAreBoughtWithGems() throws Exception {
        Play.practiceBoard(false);
        ActivityController<MainActivity> controller = Play.startAtMenu(false);
        MainActivity activity = controller.get();
        Play.tapPractice(activity);
        // a relaxed game shows no clock
        assertEquals(View.GONE, activity.findViewById(R.id.statusBar_tvClock).getVisibility());
        // A player starts with three lives.
        assertEquals(3, UserMgr.getLives());

        View hint = activity.findViewById(R.id.gameboard_layHint);
        hint.performClick();
        Play.idle();
        assertEquals(2, UserMgr.getLives());
        // the first letter of CAT, top left, is marked black
        LetterBoardView board = activity.findViewById(R.id.gameboard_letterView);
        Bitmap bitmap = Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888);
        board.draw(new Canvas(bitmap));
        // The board is 7 cells wide. A point a fifth of a cell in and half a cell down lies in
        // cell (0,0), where the C is marked; the same point in cell (0,1) stays white, so only the
        // first letter is marked.
        int cell = board.getWidth() / 7;
        assertEquals(Color.BLACK, bitmap.getPixel(cell / 5, cell / 2));
        assertEquals(Color.WHITE, bitmap.getPixel(cell + cell / 5, cell / 2));

        // the next hint marks the next word, DOG; OWL is left to hint
        hint.performClick();
        assertEquals(1, UserMgr.getLives());
        SoodexApp.getSPMgr().putInt("spus_0400", 0);
        assertNull(Play.fragment(activity, "DIALOG"));
        // none left: the dialog; no video fills, so the lives stay as they were
        hint.performClick();
        // The second button asks for a video; none fills under the test, so a toast shows and no
        // life is given.
        Play.dialogView(activity, "DIALOG", R.id.dialMessage_btn2).performClick();
        Play.idle();
        assertEquals(activity.getString(R.string.errmsg_noVideo), ShadowToast.getTextOfLatestToast());
        assertEquals(0, UserMgr.getLives());
        assertNull(Play.fragment(activity, "DIALOG"));

        // 10 gems refill them to 7, and the status bar shows the gems left
        UserMgr.setCoins(12);
        hint.performClick();
        Play.dialogView(activity, "DIALOG", R.id.dialMessage_btn1).performClick();
        Play.idle();
        assertEquals(7, UserMgr.getLives());
        assertEquals(2, UserMgr.getCoins());
        assertEquals("2", Play.text(activity, R.id.statusBar_tvGems));
        assertNull(Play.fragment(activity, "DIALOG"));

        // too few gems: told so, the dialog stays
        UserMgr.setCoins(9);
        SoodexApp.getSPMgr().putInt("spus_0400", 0);
        hint.performClick();
        Play.dialogView(activity, "DIALOG", R.id.dialMessage_btn1).performClick();
        Play.idle();
        assertEquals(activity.getString(R.string.GAME_notEnoughGems), ShadowToast.getTextOfLatestToast());
        assertEquals(0, UserMgr.getLives());
        assertEquals(9, UserMgr.getCoins());
        assertNotNull(Play.fragment(activity, "DIALOG"));

        // a video watched to its end while the game was away gives one life when it comes back
        SoodexApp.getSPMgr().putBoolean("spgf002", true);
        controller.pause().resume();
        Play.idle();
        assertEquals(1, UserMgr.getLives());

        // a video closed before its end gives nothing, then or on resume; one watched to its end, one life
        MainActivity.MainRewardedAd_ShowCallbacks video = Play.rewardedVideo(Play.fragment(activity, "DIALOG"));
        SoodexApp.getSPMgr().putInt("spus_0400", 0);
        controller.pause();
        // A close without onUserEarnedReward must give nothing, now or on resume.
        video.onAdClosed();
        controller.resume();
        Play.idle();
        assertEquals(0, UserMgr.getLives());
        controller.pause();
        // The reward comes while the game is paused, and the life is counted on resume.
        video.onUserEarnedReward();
        video.onAdClosed();
        controller.resume();
        Play.idle();
        assertEquals(1, UserMgr.getLives());
    }
}
