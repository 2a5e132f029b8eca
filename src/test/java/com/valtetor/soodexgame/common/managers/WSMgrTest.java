package com.valtetor.soodexgame.common.managers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.FragmentManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.valtetor.soodexgame.common.gui.MainActivity;
import com.valtetor.soodexgame.server.GameServer;
import com.valtetor.soodexgame.tasks.TF_wsSyncUser;
import com.valtetor.soodexgame.utils.SoodexApp;
import com.valtetor.soodexgame.utils.WSClass.BuildStatus;
import com.valtetor.soodexgame.utils.WSClass.CoinTree;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedLooper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

// WSMgr against the game server stand-in, started here on a free port
@RunWith(RobolectricTestRunner.class)
public class WSMgrTest {
    private GameServer server;
    private SPMgr sp;
    private UserMgr um;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the server take any free port; every address below is built from getPort, so
        // runs never clash over a fixed port.
        server = GameServer.start(0);
        sp = SoodexApp.getSPMgr();
        um = SoodexApp.getUserMgr();
        setMainUrl("http://127.0.0.1:" + server.getPort() + "/ws");
        // sp_ws002 points at the same server, so a call that falls back to it still reaches the
        // same player records.
        sp.putString("sp_ws002", "http://127.0.0.1:" + server.getPort() + "/ws_backup");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void setMainUrl(String url) {
        sp.putString("sp_ws001", url);
    }

    // a signed-in player whose page 1 holds wins (levels 2 and 3) the server has not seen; after
    // the sync they form the dirty range
    private void signIn() {
        sp.putString("sp_us001", "g-17");
        um.setProfileName("Ann");
        um.updatePageState("x0230", 0);
    }

    /**
     * After one successful sync the dirty range is {2, 3}; the tests below start from there.
     */
    private GameServer.Player signInAndSync() {
        signIn();
        assertEquals(0, new WSMgr().syncUser().errorCode);
        return server.player(UserMgr.getUserId());
    }

    @Test
    public void syncUserSendsTheProfileAndTakesTheServerState() throws IOException {
        // Local balances land on differently named server fields: score 120 becomes coins, coins
        // 15 gems, hints 4 womParts, clues 3 fertilizer.
        UserMgr.setScore(120);
        UserMgr.setCoins(15);
        UserMgr.setHints(4);
        UserMgr.setClues(3);
        signIn();

        // the task fragment MainActivity adds syncs off the main thread, then removes itself
        MainActivity ma = Robolectric.buildActivity(MainActivity.class).setup().get();
        ma.showFragment(new TF_wsSyncUser(), "TFwsSU");
        FragmentManager fm = ma.getSupportFragmentManager();
        // Ten-second ceiling, so a task that never posts back fails the assertion below instead of
        // hanging the run.
        long deadline = System.currentTimeMillis() + 10000;
        do {
            // idle runs whatever the task has posted so far; the fragment's removal shows the sync
            // finished.
            shadowOf(Looper.getMainLooper()).idle();
            if (fm.findFragmentByTag("TFwsSU") == null) break;
            // waits for the task's post to the main thread, at most 100 ms
            ((ShadowPausedLooper) shadowOf(Looper.getMainLooper())).poll(100);
        } while (System.currentTimeMillis() < deadline);
        assertNull(fm.findFragmentByTag("TFwsSU"));

        GameServer.Player p = server.player(UserMgr.getUserId());
        assertEquals("Ann", p.name);
        assertEquals(um.getProfileData(), p.profileData);
        assertEquals(120, p.coins);
        assertEquals(15, p.gems);
        assertEquals(4, p.womParts);
        assertEquals(3, p.fertilizer);
        // Uploading the profile leaves the range alone: levels 2 and 3 stay marked until
        // syncGameProgress succeeds.
        assertArrayEquals(new int[]{2, 3}, UserMgr.getRangeMarkers());

        // what only the server holds comes down: levels, pro, page 1's cells, milestones
        p.womLevel = 4;
        p.coinTreeLevel = 3;
        p.pro = true;
        p.gameProgress = "x1003";
        p.buildProgress = "x1102";
        assertEquals(0, new WSMgr().syncUser().errorCode);
        assertEquals(4, UserMgr.getWomLevel());
        assertEquals(3, UserMgr.getCoinTreeLevel());
        assertTrue(UserMgr.isPro());
        assertEquals("x1233", UserMgr.getPageState().substring(0, 5));
        assertEquals(2, um.getMilestoneValue(2));

        // a finished game asks for all pages: a win on page 2 (level 41) comes down too
        sp.putInt("sp_us022", 1);
        // The 5 characters of "x1003" plus 36 zeros put the '2' at index 41, the cell checked
        // below.
        p.gameProgress = "x1003" + new String(new char[36]).replace("\0", "0") + "2";
        assertEquals(0, new WSMgr().syncUser().errorCode);
        assertEquals('2', UserMgr.getPageState().charAt(41));

        // without a profile only the backup address is called (the main one is down here), and
        // the reply replaces the local balances
        sp.remove("sp_us001");
        // freePort leaves that port with no listener, so the main address is refused at once.
        setMainUrl("http://127.0.0.1:" + freePort() + "/ws");
        UserMgr.setScore(7);
        assertEquals(0, new WSMgr().syncUser().errorCode);
        // 120 is what the server kept from the first sync; the local 7 is overwritten.
        assertEquals(120, UserMgr.getScore());
    }

    @Test
    public void gameProgressSendsTheDirtySliceAndClearsTheRangeOnlyOnSuccess() {
        GameServer.Player p = signInAndSync();
        UserMgr.setScore(130);

        // a reply other than errorCode 0 (the server knows no player 99) keeps the range
        UserMgr.setSoodexUserId(99);
        // Any non-zero errorCode keeps the range; 1 comes here from the unknown id.
        assertEquals(1, new WSMgr().syncGameProgress().errorCode);
        assertArrayEquals(new int[]{2, 3}, UserMgr.getRangeMarkers());

        UserMgr.setSoodexUserId(p.id);
        assertEquals(0, new WSMgr().syncGameProgress().errorCode);
        assertEquals("x023", p.gameProgress);
        assertEquals(130, p.coins);
        // Only an errorCode 0 reply resets the markers to {0, 0}.
        assertArrayEquals(new int[]{0, 0}, UserMgr.getRangeMarkers());
    }

    @Test
    public void purchaseAndCoinTreeRepliesUpdateTheBalances() {
        GameServer.Player p = signInAndSync();
        UserMgr.setScore(200);
        UserMgr.setCoins(25);
        p.womParts = 6;
        p.pro = true;
        String signedData = "{\"orderId\":\"GPA.1\"}";
        // The purchase carries the local balances up (score 200 as coins, coins 25 as gems) and
        // brings womParts and pro down.
        assertEquals(0, new WSMgr().sendPurchase(signedData, "sig", "token", "gems_25").errorCode);
        assertEquals(200, p.coins);
        assertEquals(25, p.gems);
        assertEquals(6, UserMgr.getHints());
        assertTrue(UserMgr.isPro());

        // the same purchase reported again is refused and changes nothing
        UserMgr.setScore(1);
        // Error 3 answers a repeat of the same signed data; the score stays at 1.
        assertEquals(3, new WSMgr().sendPurchase(signedData, "sig", "token", "gems_25").errorCode);
        assertEquals(1, UserMgr.getScore());

        // three full hours of a level-2 tree pay 30 coins
        p.coinTreeLevel = 2;
        // Set a minute past three hours, so the count of whole hours is 3 with room for timing
        // slack.
        p.coinTreeTime = System.currentTimeMillis() - 3 * 3600000L - 60000L;
        CoinTree tree = new WSMgr().fetchCoinTree();
        assertEquals(30, tree.bodyData.coinsCollected);
        // Score 1, left by the refused purchase, plus 30 collected gives 31; sp_ct002 records the
        // same 30.
        assertEquals(31, UserMgr.getScore());
        assertEquals(30, sp.getInt("sp_ct002", 0));
        assertEquals(tree.getServerTime(), SoodexApp.getLastServerSyncMillis());
    }

    @Test
    public void buildSyncPollSpendAndStatus() {
        signInAndSync();
        UserMgr.setScore(100);
        UserMgr.setCoins(15);
        UserMgr.setHints(4);
        UserMgr.setClues(3);
        WSMgr ws = new WSMgr();

        // costs: [0] coins, [1] gems, [2] seconds, [3] WOM parts, [4] fertilizer
        assertEquals(0, ws.syncBuildState(2, 1, 1, new int[]{20, 5, 3600, 0, 2}).errorCode);
        assertEquals(80, UserMgr.getScore());
        assertEquals(10, UserMgr.getCoins());
        assertEquals(4, UserMgr.getHints());
        assertEquals(1, UserMgr.getClueCount());
        assertEquals(2, sp.getInt("sp_bs001", 0));
        assertFalse(sp.getBoolean("sp_bs004", true));

        // a second build while one runs is refused and changes nothing
        assertEquals(4, ws.syncBuildState(1, 1, 1, new int[]{10, 0, 60, 0, 0}).errorCode);
        // The refused build charged nothing, so the score is still 80.
        assertEquals(80, UserMgr.getScore());

        assertFalse(ws.pollBuildProgress(2).bodyData.workshopCompleted);

        // finishing with gems takes them off and grows the coin tree
        assertEquals(0, ws.spendOnBuild(6).errorCode);
        // Finishing with 6 gems: coins 10 − 6 = 4.
        assertEquals(4, UserMgr.getCoins());
        assertEquals(2, UserMgr.getCoinTreeLevel());
        assertTrue(sp.getBoolean("sp_bs004", false));

        // the build status leaves the local state alone
        UserMgr.setCoins(50);
        // Status reports the server's gems, 4, while the local coins keep the 50 set above.
        BuildStatus status = ws.fetchBuildStatus();
        assertTrue(status.bodyData.workshopCompleted);
        assertEquals(4, status.bodyData.gems);
        assertEquals(50, UserMgr.getCoins());

        // a milestone build (item 3, WOM level 1) records category 9 and, once due, the milestone
        assertEquals(0, ws.syncBuildState(3, 3, 1, new int[]{0, 0, 0, 0, 0}).errorCode);
        // With every cost zero only the category record and the milestone change.
        assertEquals(9, sp.getInt("sp_cg013", 0));
        assertTrue(ws.pollBuildProgress(3).bodyData.workshopCompleted);
        assertEquals(2, um.getMilestoneValue(3));
    }

    @Test
    public void failedCallsGiveNullAndChangeNothing() throws IOException {
        signInAndSync();
        UserMgr.setScore(55);

        // server down
        setMainUrl("http://127.0.0.1:" + freePort() + "/ws");
        // A failed call gives null rather than a reply with an errorCode, so callers must check
        // for null first.
        assertNull(new WSMgr().syncUser());
        assertNull(new WSMgr().syncGameProgress());
        assertNull(new WSMgr().fetchCoinTree());
        assertEquals(55, UserMgr.getScore());
        assertArrayEquals(new int[]{2, 3}, UserMgr.getRangeMarkers());

        // a non-200 status, even with a well-formed body, and a 200 body that is not JSON
        HttpServer bad = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The status is checked before the body: a well-formed errorCode 0 sent with 500 still
        // gives null.
        bad.createContext("/status500", ex -> answer(ex, 500, "{\"errorCode\":0,\"bodyData\":{\"coins\":1}}"));
        bad.createContext("/html", ex -> answer(ex, 200, "<html>maintenance</html>"));
        bad.start();
        try {
            setMainUrl("http://127.0.0.1:" + bad.getAddress().getPort() + "/status500");
            assertNull(new WSMgr().fetchCoinTree());
            setMainUrl("http://127.0.0.1:" + bad.getAddress().getPort() + "/html");
            assertNull(new WSMgr().fetchCoinTree());
            assertEquals(55, UserMgr.getScore());
        } finally {
            // stop(0) closes at once without waiting for open exchanges.
            bad.stop(0);
        }
    }

    /**
     * Port 0 asks the system for a free port; the socket closes on return, so nothing listens
     * there.
     */
    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Bytes, not chars, so the length matches; a positive length sets a fixed Content-Length,
     * where 0 would mean chunked and −1 no body.
     */
    private static void answer(HttpExchange ex, int status, String body) throws IOException {
        byte[] out = body.getBytes("UTF-8");
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }
}
