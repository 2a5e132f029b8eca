/*
 * Client for the game's web service. Each public method builds a parameter map of shared identity
 * fields (client id, an action code in i02, app version, user id), posts it as a URL-encoded form
 * body through postRequest, and parses the JSON reply with Gson into a response class. When
 * errorCode is 0, most methods copy server balances, levels, page or build state back into
 * UserMgr, the app's build state or CoinTreeMgr, so the server's values replace the local ones.
 * Network failures, non-200 replies and replies from another host come back as null, and nothing
 * local changes. The target URL is per-instance state: it starts at the main address, and syncUser
 * switches it to the backup when there is no profile.
 */
package com.valtetor.soodexgame.common.managers;

import android.util.Base64;

import com.google.gson.Gson;
import com.valtetor.soodexgame.game.managers.CoinTreeMgr;
import com.valtetor.soodexgame.utils.SoodexApp;
import com.valtetor.soodexgame.utils.WSClass.BuildStatus;
import com.valtetor.soodexgame.utils.WSClass.CoinTree;
import com.valtetor.soodexgame.utils.WSClass.NewPurchase;
import com.valtetor.soodexgame.utils.WSClass.SyncGameProgress;
import com.valtetor.soodexgame.utils.WSClass.SyncUser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

public class WSMgr {

    /**
     * Timeouts are in milliseconds: 3 s to connect and 5 s to read. A timeout is caught in
     * postRequest and turns into a null result.
     */
    private final int connectTimeout = 3000;
    private final int readTimeout = 5000;
    /**
     * Target of every postRequest. If the constructor's URL is malformed, this stays null, and
     * openConnection then throws a NullPointerException outside the IOException catch, which the
     * callers' own catch blocks report.
     */
    private URL url;
    /**
     * Set only after a reply was read and parsed, so the reports in the callers' catch blocks
     * carry the last successful body, not the failing one.
     */
    private String lastResponse;

    public WSMgr() {
        try {
            // call to the main address, not the back-up
            url = new URL(SoodexApp.getMainWsUrl());
        } catch (MalformedURLException e) {
            SoodexApp.logException(e);
        }
    }

    /**
     * Replaces url for this instance, and nothing switches it back, so every later request from
     * the same instance goes to the backup address.
     */
    private void switchToBackupUrl() {
        try {
            url = new URL(SoodexApp.getBackupWsUrl());
        } catch (MalformedURLException e) {
            SoodexApp.logException(e);
        }
    }

    /**
     * Builds an application/x-www-form-urlencoded string, with a flag to keep a leading "&" off.
     * For example, {a=1, b="x y"} gives "a=1&b=x+y". HashMap iteration order is unspecified, so
     * the parameter order can vary between calls.
     */
    private String encodeParams(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {

            if (first) {
                first = false;
            } else {
                result.append("&");
            }
            try {
                result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            } catch (Exception ex) {
                SoodexApp.logException(ex);
                // Logged, then rethrown. Inside postRequest this lands in the general catch, which
                // reports it and returns null. A null value, for instance, makes URLEncoder throw
                // here.
                throw ex;
            }
        }

        return result.toString();
    }

    /**
     * Opens a connection to url, writes the encoded params as the POST body, and on HTTP 200
     * parses the body into clazz. It returns null on failure to open, on timeout or no route, on
     * any non-200 code, on a reply from another host, and on parse errors.
     */
    public Object postRequest(HashMap<String, String> params, Class clazz) {
        Object result = null;
        String response = "";
        HttpURLConnection conn;
        try {
            conn = (HttpURLConnection) url.openConnection();
        } catch (IOException e1) {
            SoodexApp.logException(e1);
            return null;
        }
        try {

            conn.setReadTimeout(readTimeout);
            conn.setConnectTimeout(connectTimeout);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // encodeParams runs once for this log line and again for the body. Both passes read
            // the same map.
            SoodexApp.logDebug("WS", "CALL: " + conn.getURL() + "?" + encodeParams(params));

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(encodeParams(params));
            writer.flush();
            writer.close();
            os.close();

            // Blocks until the status line arrives, so readTimeout applies from here on.
            int responseCode = conn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        conn.getInputStream()));

                // only accept a response from the host that was called
                if (url.getHost().equals(conn.getURL().getHost())) {
                    // Lines are joined without separators, so line breaks in the body are dropped
                    // before Gson parses it.
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response += line;
                    }
                    response.trim();
                    Gson gson = new Gson();
                    // An empty body makes Gson return null, which callers treat like a failed
                    // request.
                    result = gson.fromJson(response, clazz);
                    lastResponse = response;
                    SoodexApp.logDebug("WS", "RESPONSE: " + response);
                }
            }
        } catch (SocketTimeoutException | UnknownHostException | ConnectException ex) {
            // no connection: null is returned
        } catch (SSLHandshakeException ex) {
            // A handshake failure stores a flag and reports the device clock and last server sync
            // time with the message. The method then returns null.
            SoodexApp.getSPMgr().putBoolean("sp_ssl001", true);
            String dateDeviceToday = Calendar.getInstance().getTime().toString();
            String lastTimeSync = String.valueOf(SoodexApp.getLastServerSyncMillis());
            SoodexApp.reportException(ex, "WS_Device Date: "+(dateDeviceToday == null ? "NULL" : dateDeviceToday) + " Last server sync in millis:" + lastTimeSync + " |msg: " + ex.getMessage());
        } catch (Exception ex) {
            // Any other failure, such as a body Gson cannot parse, is reported with the text read
            // so far.
            SoodexApp.logDebug("WS", "EXCEPTION_RESPONSE: " + response);

            SoodexApp.reportException(ex, "WSResponse: " + (response == null ? "null" : response));
        } finally {
            // Runs on every path once the connection exists.
            conn.disconnect();
        }
        return result;
    }

    // returns null when the request fails
    public BuildStatus syncBuildState(int installationID, int buildLevel, int womLevel, int[] costs) {

        // Sends the build and workshop levels plus balances with the costs already taken off. On
        // success it overwrites the four local balances with the server's, then saves milestone
        // and workshop state. The server's numbers, not the locally computed ones, end up stored.
        BuildStatus response = null;

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("i01", SoodexApp.getClientId());
        params.put("i02", "bs");
        params.put("i04", String.valueOf(SoodexApp.getAppVersion()));
        params.put("i05", String.valueOf(SoodexApp.getUserMgr().getUserId()));

        params.put("p08", String.valueOf(installationID));
        params.put("p01", String.valueOf(buildLevel));
        params.put("p02", String.valueOf(womLevel));

        // The costs array must have at least five elements. Index 2 is sent as is. Indexes 0, 1,
        // 3 and 4 are subtracted from the local coins, gems, womParts and fertilizer, so the
        // server receives the balances after the cost. For example, 500 coins with costs[0] = 120
        // sends p04 = 380.
        params.put("p03", String.valueOf(costs[2]));
        params.put("p04", String.valueOf(UserMgr.getScore() - costs[0]));
        params.put("p05", String.valueOf(UserMgr.getCoins() - costs[1]));
        params.put("p06", String.valueOf(UserMgr.getHints() - costs[3]));
        params.put("p07", String.valueOf(UserMgr.getClueCount() - costs[4]));

        try {
            response = (BuildStatus) postRequest(params, BuildStatus.class);
        } catch (Exception ex) {
            SoodexApp.reportException(ex, lastResponse);
            return response;
        }

        // Null covers no connection, a non-200 code, another host or an unparsable body; no local
        // state changes then.
        if (response == null) return response;

        // A nonzero errorCode leaves local state untouched and hands the response back for the
        // caller to inspect.
        if (response.errorCode == 0) {

            UserMgr.setScore(response.bodyData.coins);
            UserMgr.setCoins(response.bodyData.gems);
            UserMgr.setHints(response.bodyData.womParts);
            UserMgr.setClues(response.bodyData.fertilizer);

            SoodexApp.getUserMgr().saveMilestoneState(response.bodyData.buildProgress);

            SoodexApp.getBuildState().updateWorkshop(response.bodyData.workshopType,
                    response.bodyData.workshopID,
                    response.bodyData.workshopCompleted,
                    response.getServerTime(),
                    response.bodyData.workshopFinish);

            if ((buildLevel == 3) && (womLevel == 1))
                SoodexApp.getSPMgr().putInt("sp_cg013", 9);

        }


        return response;

    }

    /**
     * Sends only the workshop identifier. On success it updates the coin tree and workshop levels,
     * milestones and workshop timing, but leaves balances untouched.
     */
    public BuildStatus pollBuildProgress(int activeInstallationWorkshop) {

        BuildStatus response = null;

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("i01", SoodexApp.getClientId());
        params.put("i02", "bp");
        params.put("i04", String.valueOf(SoodexApp.getAppVersion()));
        params.put("i05", String.valueOf(SoodexApp.getUserMgr().getUserId()));
        params.put("p01", String.valueOf(activeInstallationWorkshop));
        try {
            response = (BuildStatus) postRequest(params, BuildStatus.class);
        } catch (Exception ex) {
            SoodexApp.reportException(ex, lastResponse);
            return response;
        }

        if (response == null) return response;

        if (response.errorCode == 0) {

            UserMgr.setCoinTreeLevel(response.bodyData.coinTreeLevel);
            UserMgr.setWomLevel(response.bodyData.womLevel);

            SoodexApp.getUserMgr().saveMilestoneState(response.bodyData.buildProgress);

            SoodexApp.getBuildState().updateWorkshop(response.bodyData.workshopType,
                    response.bodyData.workshopID,
                    response.bodyData.workshopCompleted,
                    response.getServerTime(),
                    response.bodyData.workshopFinish);
        }


        return response;

    }

    public SyncUser syncUser() {

        // Shared between the request (p07) and updatePageState, so the server reply is merged
        // against the same page index that was sent.
        int localPageIndex = 0;

        SyncUser response = null;

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("i01", SoodexApp.getClientId());
        params.put("i04", String.valueOf(SoodexApp.getAppVersion()));


        params.put("i02", "su");

        // Without a profile id, only client id, version and action code are sent, localPageIndex
        // stays 0, and the call goes to the backup address.
        if (SoodexApp.getUserMgr().getProfileId() != null) {
            params.put("i03", SoodexApp.getUserMgr().getProfileId());
            params.put("i05", String.valueOf(SoodexApp.getUserMgr().getUserId()));
            params.put("p01", SoodexApp.getUserMgr().getProfileName());
            params.put("p02", SoodexApp.getUserMgr().getProfileData());

            params.put("p03", String.valueOf(UserMgr.getScore()));
            params.put("p04", String.valueOf(UserMgr.getCoins()));
            params.put("p05", String.valueOf(UserMgr.getHints()));
            params.put("p06", String.valueOf(UserMgr.getClueCount()));

            // A finished game always reports page 0. The same value is passed to updatePageState
            // below.
            if (UserMgr.isGameFinished())
                localPageIndex = 0;
            else
                localPageIndex = PageMgr.getLastPage();

            params.put("p07", String.valueOf(localPageIndex));
        } else {

            // place call to WS via back-up URL
            switchToBackupUrl();
        }

        try {
            response = (SyncUser) postRequest(params, SyncUser.class);
        } catch (Exception ex) {
            SoodexApp.reportException(ex, lastResponse);
            return response;
        }

        if (response == null) return response;

        if (response.errorCode == 0) {

            // clearUserData runs before any setter, so the values set below are applied after the
            // clear rather than wiped by it.
            UserMgr.clearUserData();

            UserMgr.setSoodexUserId(response.bodyData.soodexUserID);
            UserMgr.setScore(response.bodyData.coins);
            UserMgr.setCoins(response.bodyData.gems);
            UserMgr.setHints(response.bodyData.womParts);
            UserMgr.setClues(response.bodyData.fertilizer);

            UserMgr.setCoinTreeLevel(response.bodyData.coinTreeLevel);
            UserMgr.setWomLevel(response.bodyData.womLevel);
            UserMgr.setPro(response.bodyData.pro);


            // Passes the coin tree time from the reply and 0 collected coins, unlike
            // fetchCoinTree.
            CoinTreeMgr.updateCoinTree(response.getServerTime(), response.getCoinTreeTime(), 0);

            SoodexApp.getUserMgr().updatePageState(response.bodyData.gameProgress, localPageIndex);
            SoodexApp.getUserMgr().saveMilestoneState(response.bodyData.buildProgress);
            SoodexApp.getBuildState().updateWorkshop(response.bodyData.workshopType,
                    response.bodyData.workshopID,
                    response.bodyData.workshopCompleted,
                    response.getServerTime(),
                    response.bodyData.workshopFinish);
        }


        return response;

    }

    public SyncGameProgress syncGameProgress() {
        // Uploads only the changed slice of the page state string with its start index, plus
        // current balances, and resets local stats once the server accepts.
        SyncGameProgress response = null;

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("i01", SoodexApp.getClientId());
        params.put("i02", "gp");
        params.put("i04", String.valueOf(SoodexApp.getAppVersion()));
        params.put("i05", String.valueOf(UserMgr.getUserId()));
        int[] dirtyRange = UserMgr.getRangeMarkers();
        // The markers are an inclusive range. For example, {4, 7} gives substring(4, 8), sending
        // the four characters at indexes 4 to 7, with p01 = 4. The end must be below the string
        // length and the start at most end + 1, or substring throws here, before any request is
        // made.
        String dirtySlice = UserMgr.getPageState().substring(dirtyRange[0], dirtyRange[1] + 1);
        params.put("p01", String.valueOf(dirtyRange[0]));
        params.put("p02", dirtySlice);
        params.put("p03", String.valueOf(UserMgr.getScore()));
        params.put("p04", String.valueOf(UserMgr.getCoins()));
        params.put("p05", String.valueOf(UserMgr.getHints()));
        params.put("p06", String.valueOf(UserMgr.getClueCount()));

        try {
            response = (SyncGameProgress) postRequest(params, SyncGameProgress.class);
        } catch (Exception ex) {
            SoodexApp.reportException(ex, lastResponse);
            return response;
        }

        if (response == null) return response;

        if (response.errorCode == 0) {
            // Stats are reset only after errorCode 0, so a failed or null upload keeps them for
            // the next attempt.
            UserMgr.resetStats();
        }

        return response;

    }

    public NewPurchase sendPurchase(String signedData,
                                    String signature,
                                    String orderID,
                                    String productID) {

        // Sends a store purchase: the signed data Base64-encoded, the signature, order and product
        // ids, and current balances. On success it takes the server's balances and pro flag.
        NewPurchase response = null;

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("i01", SoodexApp.getClientId());
        params.put("i02", "np");
        params.put("i03", UserMgr.getProfileId());
        params.put("i04", String.valueOf(SoodexApp.getAppVersion()));
        params.put("i05", String.valueOf(UserMgr.getUserId()));
        // Empty fallback: if UTF-8 encoding failed, b01 is sent as an empty string.
        byte[] dataArray = new byte[0];
        try {
            dataArray = signedData.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            SoodexApp.logException(e);
        }
        // URL_SAFE uses "-" and "_" in place of "+" and "/", and NO_WRAP omits line breaks. The
        // result still passes through URLEncoder in encodeParams.
        final int base64Flags = Base64.URL_SAFE | Base64.NO_WRAP;
        String signedDataBase64 = Base64.encodeToString(dataArray, base64Flags);
        params.put("p01", String.valueOf(UserMgr.getScore()));
        params.put("p02", String.valueOf(UserMgr.getCoins()));
        params.put("b01", signedDataBase64);
        params.put("b02", signature);
        params.put("b03", orderID);
        params.put("b04", productID);

        try {
            response = (NewPurchase) postRequest(params, NewPurchase.class); // this sends the parameters - then you have to check the reply
        } catch (Exception ex) {
            SoodexApp.reportException(ex, lastResponse);
            return response;
        }

        // A null reply is returned without any report or local change.
        if (response != null) {
            if (response.errorCode == 0) {

                UserMgr.setScore(response.bodyData.coins);
                UserMgr.setCoins(response.bodyData.gems);
                UserMgr.setHints(response.bodyData.womParts);
                UserMgr.setClues(response.bodyData.fertilizer);

                UserMgr.setPro(response.bodyData.isPro);
            } else {
                // A nonzero errorCode is reported as a ConnectException carrying the whole
                // parameter map, including signature and signed data. Any failure while reporting
                // is swallowed.
                try {
                    ConnectException cexp = new ConnectException("Purchase Connection Exception");
                    SoodexApp.reportException(cexp, "Param1:" + params.toString());
                } catch (Exception ex2) {

                }

            }
        }

        return response;

    }

    public CoinTree fetchCoinTree() {

        // Sends the two current balances and, on success, takes the server's two balances and
        // restarts the coin tree timing with the collected amount.
        CoinTree response = null;

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("i01", SoodexApp.getClientId());
        params.put("i02", "cct");
        params.put("i04", String.valueOf(SoodexApp.getAppVersion()));
        params.put("i05", String.valueOf(UserMgr.getUserId()));
        params.put("p01", String.valueOf(UserMgr.getScore()));
        params.put("p02", String.valueOf(UserMgr.getCoins()));

        try {
            response = (CoinTree) postRequest(params, CoinTree.class);
        } catch (Exception ex) {
            SoodexApp.reportException(ex, lastResponse);
            return response;
        }

        if (response == null) return response;

        if (response.errorCode == 0) {

            UserMgr.setScore(response.bodyData.coins);
            UserMgr.setCoins(response.bodyData.gems);

            // The server time is passed for both time arguments, together with the coins the
            // server says were collected.
            CoinTreeMgr.updateCoinTree(response.getServerTime(),
                    response.getServerTime(),
                    response.bodyData.coinsCollected);
        }


        return response;

    }

    public BuildStatus spendOnBuild(int gemPrice) {

        // Sends the gem balance minus gemPrice. On success it applies the server's balances, both
        // levels, milestones and workshop state.
        BuildStatus response = null;

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("i01", SoodexApp.getClientId());
        params.put("i02", "bf");
        params.put("i04", String.valueOf(SoodexApp.getAppVersion()));
        params.put("i05", String.valueOf(UserMgr.getUserId()));

        params.put("p01", String.valueOf(UserMgr.getScore()));
        // Gems are sent with gemPrice already taken off.
        params.put("p02", String.valueOf(UserMgr.getCoins() - gemPrice));

        try {
            response = (BuildStatus) postRequest(params, BuildStatus.class);
        } catch (Exception ex) {
            SoodexApp.reportException(ex, lastResponse);
            return response;
        }

        if (response == null) return response;

        if (response.errorCode == 0) {

            UserMgr.setScore(response.bodyData.coins);
            UserMgr.setCoins(response.bodyData.gems);
            UserMgr.setCoinTreeLevel(response.bodyData.coinTreeLevel);
            UserMgr.setWomLevel(response.bodyData.womLevel);

            SoodexApp.getUserMgr().saveMilestoneState(response.bodyData.buildProgress);

            SoodexApp.getBuildState().updateWorkshop(response.bodyData.workshopType,
                    response.bodyData.workshopID,
                    response.bodyData.workshopCompleted,
                    response.getServerTime(),
                    response.bodyData.workshopFinish);

        }

        return response;

    }

    public BuildStatus fetchBuildStatus() {
        // Returns the parsed build status without applying anything locally, so the caller must
        // act on the response itself.
        BuildStatus response = null;

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("i01", SoodexApp.getClientId());
        params.put("i02", "bcs");
        params.put("i04", String.valueOf(SoodexApp.getAppVersion()));
        params.put("i05", String.valueOf(UserMgr.getUserId()));

        try {
            response = (BuildStatus) postRequest(params, BuildStatus.class);
        } catch (Exception ex) {
            SoodexApp.reportException(ex, lastResponse);
            return response;
        }


        return response;

    }


}
