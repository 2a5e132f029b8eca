package com.valtetor.soodexgame.common.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.valtetor.soodexgame.common.managers.LanguageMgr;
import com.valtetor.soodexgame.common.managers.UserMgr;
import com.valtetor.soodexgame.common.managers.WSMgr;
import com.valtetor.soodexgame.game.gui.AboutProDialog;
import com.valtetor.soodexgame.server.GameServer;
import com.valtetor.soodexgame.tasks.TF_wsSyncUser;
import com.valtetor.soodexgame.utils.SoodexApp;
import com.valtetor.soodexgame.utils.billing.BillingManager;
import com.valtetor.wordsearch2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

// the purchase screen as the menu and the status bars open it, against the billing and game
// server stand-ins
@RunWith(RobolectricTestRunner.class)
public class PurchaseScreenTest {
    private GameServer server;
    private MainActivity ma;

    @Before
    public void start() throws Exception {
        // Reset before as well as after, so each test starts with no billing state left by an
        // earlier one.
        resetBilling();
        // Port 0 lets the server take any free port; the URL below is built from the port it got.
        server = GameServer.start(0);
        // The service URL is stored before the activity is built, so the app's calls reach this
        // server from the start.
        SoodexApp.getSPMgr().putString("sp_ws001", "http://127.0.0.1:" + server.getPort() + "/ws");
        // a saved state skips the splash; the menu is shown as the splash shows it, with the
        // language chosen
        LanguageMgr.setLanguage("en");
        ma = Robolectric.buildActivity(MainActivity.class).setup(new Bundle()).get();
        ma.showMainMenu(0);
        idle();
    }

    @After
    public void stop() throws Exception {
        server.stop();
        resetBilling();
    }

    // both the billing manager and the billing stand-in keep static state
    private static void resetBilling() throws Exception {
        BillingClient.reset();
        // The private static singleton is cleared by reflection, so no manager from an earlier
        // test is reused.
        Field instance = BillingManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static void idle() {
        // Runs only tasks already due on the main looper; delayed ones (the 3 s unlock, the setup
        // retry) need idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        // Idling after each click lets the fragment transactions and posts it caused run before
        // the next assertion.
        ma.findViewById(id).performClick();
        idle();
    }

    private View view(int id) {
        return ma.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private Fragment screen() {
        return ma.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    private void openFromMenu() {
        click(R.id.main_ivPlus);
        assertTrue(screen() instanceof PurchaseFragment);
    }

    // a player with a profile the game server knows
    private GameServer.Player signInToServer() {
        SoodexApp.getSPMgr().putString("sp_us001", "g-7");
        SoodexApp.getUserMgr().setProfileName("Ann");
        // The direct sync must answer 0, which registers the player on the server before it is
        // looked up by the stored user id.
        assertEquals(0, new WSMgr().syncUser().errorCode);
        return server.player(UserMgr.getUserId());
    }

    // runs the main looper until the sync task has synced off the main thread and removed itself
    private void waitForSync() {
        FragmentManager fm = ma.getSupportFragmentManager();
        // A ten-second ceiling, polled in 100 ms steps so the background thread can post its
        // result to the main looper.
        long deadline = System.currentTimeMillis() + 10000;
        do {
            idle();
            // Checked right after idling, so a task that has already finished ends the loop
            // without a poll.
            if (fm.findFragmentByTag("TFwsSU") == null) break;
            ((ShadowPausedLooper) shadowOf(Looper.getMainLooper())).poll(100);
        } while (System.currentTimeMillis() < deadline);
        // Fails if the sync task is still attached after the deadline.
        assertNull(fm.findFragmentByTag("TFwsSU"));
    }

    private static Purchase purchase(String productId, String token) throws Exception {
        // An unacknowledged purchase whose order id ends in the token ("GPA.11-t-gems" for
        // "t-gems"); the fixed signature string is what the billing manager refuses as invalid.
        return new Purchase("{\"orderId\":\"GPA.11-" + token + "\",\"productId\":\"" + productId
                + "\",\"purchaseToken\":\"" + token + "\",\"acknowledged\":false}", "c2lnbmVk");
    }

    private static long billingLogs(String start) {
        // Counts the billing manager's log lines that start with the given text; tests compare
        // these counts across an action.
        return ShadowLog.getLogsForTag("css.u.b_BM").stream().filter(l -> l.msg.startsWith(start)).count();
    }

    private boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void opensFromTheMenuAndTheStatusBarsWithPricesAndGoldColours() {
        UserMgr.setCoins(50);
        openFromMenu();
        // the stand-in prices the in-app products first, then the six gem packs
        assertEquals("$2.99", text(R.id.purchase_tvGemPack1Price));
        assertEquals("$7.99", text(R.id.purchase_tvGemPack6Price));
        assertTrue(view(R.id.purchase_tvGemPack1Price).isEnabled());
        assertEquals(ma.getString(R.string.PU_sku_cons0), view(R.id.purchase_layGemPack01).getTag());
        // 50 gems afford gold packs 1 (10) and 2 (45), not 3 (80)
        int afford = ma.getColor(R.color.sdx_text_common_alt), red = ma.getColor(R.color.sdx_text_red);
        assertEquals(afford, ((TextView) view(R.id.purchase_tvGoldPack1Price)).getCurrentTextColor());
        assertEquals(afford, ((TextView) view(R.id.purchase_tvGoldPack2Price)).getCurrentTextColor());
        assertEquals(red, ((TextView) view(R.id.purchase_tvGoldPack3Price)).getCurrentTextColor());
        // Coins are the gems here: setCoins(50) is what the status bar shows as 50 gems.
        assertEquals("50", text(R.id.statusBar_tvGems));

        // the status bar's back button returns to the menu; the map's shop button opens it again
        click(R.id.statusBar_btnMap);
        assertTrue(screen() instanceof MainFragment);
        ma.showMap();
        idle();
        click(R.id.statusBar_btnShop);
        assertTrue(screen() instanceof PurchaseFragment);
        assertEquals("$2.99", text(R.id.purchase_tvGemPack1Price));
    }

    @Test
    public void buyingAGemPackEndsUnpaidAndAnOwnPurchaseIsRefusedAtTheSignature() throws Exception {
        GameServer.Player player = signInToServer();
        UserMgr.setCoins(5);
        Purchase own = purchase(ma.getString(R.string.PU_sku_cons1), "t-gems");
        BillingClient.addPurchase(BillingClient.ProductType.INAPP, own);
        openFromMenu();
        // Opening the screen queries the purchases once, so the refusal is logged exactly once.
        assertEquals(1, billingLogs("Invalid signature"));

        // offline: only the message
        ConnectivityManager cm = (ConnectivityManager) ma.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The online network info is kept so it can be put back after the offline step.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        click(R.id.purchase_layGemPack01);
        assertEquals(ma.getString(R.string.errmsg_NoInternet), ShadowToast.getTextOfLatestToast());
        assertTrue(view(R.id.purchaseLock_layRoot).getVisibility() != View.VISIBLE);

        // online without a player signed in: the sign-in, no purchase flow
        shadowOf(cm).setActiveNetworkInfo(online);
        // Null here shows that the click below is what signs the player in.
        assertNull(SoodexApp.getCurrentUser());
        click(R.id.purchase_layGemPack01);
        assertNotNull(SoodexApp.getCurrentUser());
        assertTrue(view(R.id.purchaseLock_layRoot).getVisibility() != View.VISIBLE);
        // signing in switched to the Play Games player and synced its balances
        waitForSync();
        // The balances after the sign-in sync are the baseline that nothing below may change.
        int gems = UserMgr.getCoins(), serverGems = player.gems;

        // signed in: the flow opens and the player leaves it without paying
        click(R.id.purchase_layGemPack01);
        assertTrue(shown(R.id.purchaseLock_layRoot));
        assertEquals(ma.getString(R.string.PU_purchasingCancelled), text(R.id.purchaseLock_tvDescription));
        // billing reconnects after 3 s and the screen unlocks
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(view(R.id.purchaseLock_layRoot).getVisibility() != View.VISIBLE);

        // the own purchase was not consumed (the reconnection's query refused it again), not
        // delivered, and never reported to the server
        assertEquals(2, billingLogs("Invalid signature"));
        assertEquals(0, billingLogs("Consumption successful"));
        assertEquals(gems, UserMgr.getCoins());
        assertEquals(serverGems, player.gems);
        assertEquals(0, new WSMgr().sendPurchase(own.b(), own.f(), "", "").errorCode);
    }

    @Test
    public void buyingAGoldPackSpendsGemsAddsGoldAndSyncs() {
        UserMgr.setCoins(50);
        // Score is the gold: 100 plus the 5000 of pack 2 gives the 5100 checked below.
        UserMgr.setScore(100);
        GameServer.Player player = signInToServer();
        openFromMenu();

        // pack 2: 45 gems for 5000 gold, confirmed in the dialog
        click(R.id.purchase_layGoldPack02);
        assertTrue(shown(R.id.purchaseLock_layRoot));
        // The confirmation dialog is found by the tag "DIALOG"; btn1 confirms the buy.
        BuyWithGemsDialog dialog = (BuyWithGemsDialog) ma.getSupportFragmentManager().findFragmentByTag("DIALOG");
        ((TextView) dialog.getView().findViewById(R.id.dialMessage_btn1)).performClick();
        idle();
        // 50 - 45 = 5 gems left.
        assertEquals("5", text(R.id.statusBar_tvGems));
        assertEquals("5100", text(R.id.statusBar_tvGold));
        assertEquals(ma.getString(R.string.PU_purchasingOk), text(R.id.purchaseLock_tvDescription));

        // the sync (which clears and rewrites the balances off the main thread) sends the new
        // balances; its screen refresh keeps the thank-you lock
        waitForSync();
        assertEquals(5, UserMgr.getCoins());
        assertEquals(5100, UserMgr.getScore());
        assertEquals(5100, player.coins);
        assertEquals(5, player.gems);
        assertTrue(shown(R.id.purchaseLock_layRoot));
        assertEquals(ma.getString(R.string.PU_purchasingOk), text(R.id.purchaseLock_tvDescription));
        // The thank-you lock closes 3 s later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(view(R.id.purchaseLock_layRoot).getVisibility() != View.VISIBLE);

        // pack 3 costs 80 gems: buying with 5 changes nothing and unlocks the screen
        click(R.id.purchase_layGoldPack03);
        dialog = (BuyWithGemsDialog) ma.getSupportFragmentManager().findFragmentByTag("DIALOG");
        ((TextView) dialog.getView().findViewById(R.id.dialMessage_btn1)).performClick();
        idle();
        assertEquals(5, UserMgr.getCoins());
        assertEquals(5100, UserMgr.getScore());
        assertTrue(view(R.id.purchaseLock_layRoot).getVisibility() != View.VISIBLE);
    }

    @Test
    public void billingUnavailableRetriesOnceAndAnErrorReturnsToTheGame() {
        // Setup is set to fail before the screen opens, so the first connection already reports
        // billing unavailable.
        BillingClient.setSetupResponseCode(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE);
        openFromMenu();
        assertTrue(shown(R.id.purchaseUnavailable_layRoot));
        assertEquals(ma.getString(R.string.PU_errorBillingUnavailable), text(R.id.purchaseUnavailable_tvDescription));
        // Within 10 s there are exactly two setups, the first and one retry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(2, billingLogs("Setup finished."));

        // with the store back, a product it does not know ends in an error; OK leaves the screen
        BillingClient.setSetupResponseCode(BillingClient.BillingResponseCode.OK);
        ((SoodexApp) ma.getApplication()).getBillingManager().launchPurchaseFlow(ma, "wordsearch2.unknown", null);
        idle();
        assertTrue(shown(R.id.purchaseError_layRoot));
        // An unknown product ends in the timeout message.
        assertEquals(ma.getString(R.string.PU_errorTimeoutDisconnected), text(R.id.purchaseError_tvDescription));
        click(R.id.purchaseError_tvBtnOk);
        assertTrue(screen() instanceof MainFragment);
    }

    @Test
    public void anOwnAdFreePurchaseIsRefusedAndTheServersProShowsTheProLayout() throws Exception {
        GameServer.Player player = signInToServer();
        BillingClient.addPurchase(BillingClient.ProductType.INAPP, purchase(ma.getString(R.string.PU_sku_adFree), "t-adfree"));
        openFromMenu();
        assertEquals(1, billingLogs("Invalid signature"));
        // Boolean.FALSE, not null: the refused ad-free purchase leaves the setting explicitly off.
        assertEquals(Boolean.FALSE, UserMgr.getFeatureSetting());
        assertTrue(shown(R.id.purchase_layAboutPro));
        // Without pro the gem pack 3 price has no background; pro gives it one, as checked at the
        // end.
        assertNull(view(R.id.purchase_tvGemPack3Price).getBackground());
        click(R.id.purchase_btnAboutPro);
        assertTrue(ma.isFragmentShown(AboutProDialog.dialogTag));
        ma.closeDialog(AboutProDialog.dialogTag, true);

        // the server's reply makes the player pro: pro packs, no About Pro
        player.pro = true;
        // Shown under the "TFwsSU" tag, so waitForSync can wait for it to remove itself.
        ma.showFragment(new TF_wsSyncUser(), "TFwsSU");
        waitForSync();
        assertTrue(UserMgr.isPro());
        // The sync's refresh keeps the purchase screen open rather than returning to the menu.
        assertTrue(screen() instanceof PurchaseFragment);
        assertEquals(View.GONE, view(R.id.purchase_layAboutPro).getVisibility());
        assertNotNull(view(R.id.purchase_tvGemPack3Price).getBackground());
    }
}
