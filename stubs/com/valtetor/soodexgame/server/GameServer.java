/*
 * Stand-in for the game's web server, which is not rebuilt: a plain local HTTP server (JDK
 * com.sun.net.httpserver) on 127.0.0.1 that answers each action WSMgr posts from what it receives
 * and what it stored per player, in memory. Started by the tests and by the README's start command
 * (`main`, port argument, default DEFAULT_PORT). Named in the README.
 *
 * Every request is a form-encoded POST; i02 names the action, i01 is the install (client id), i03
 * the profile id, i05 the player id this server handed out. Replies are the JSON of
 * com.valtetor.soodexgame.utils.WSClass: {"errorCode", "serverTime", "bodyData"}. errorCode 1 = no
 * such player, 3 = purchase already reported, 4 = a build is already running, 5 = no such build.
 * An unknown action or a request that does not read gets HTTP 400.
 *
 * su  sync user: with i03 the player of that profile (made on first sight) takes the balances sent
 *     (p03 coins, p04 gems, p05 WOM parts, p06 fertilizer), name p01 and profile data p02; without
 *     it the player last synced from this install is answered. gameProgress is page p07's 35
 *     cells, or the whole stored string (with its index-0 placeholder) for page 0 or none.
 * gp  game progress: writes the slice p02 at index p01 and stores the balances p03..p06.
 * np  new purchase: records the signed data b01 once and stores the balances p01, p02. It checks
 *     no signature and so grants nothing: pro stays as stored (false unless set on the Player).
 * cct coin tree: pays what the tree grew since the last collection (the game's rule,
 *     CoinTreeMgr.getGrownCoins: 5 coins per full hour and tree level, at most 24 hours' worth),
 *     added to the coins sent (p01); the tree restarts now.
 * bs  build start: p08 workshop type (1 WOM, 2 coin tree, 3 milestone), p01 item id (the milestone
 *     id for type 3), p03 build time in seconds, p04..p07 the balances after the cost.
 * bp  build poll for the type p01; bf finishes the running build at once, storing p01 coins and
 *     p02 gems; bcs answers the build state. A build whose time is up completes on any of these:
 *     type 1 raises the WOM level, type 2 the coin-tree level, type 3 marks the milestone built
 *     ('2' at index id + 2 of buildProgress).
 */
package com.valtetor.soodexgame.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.valtetor.soodexgame.game.managers.CoinTreeMgr;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GameServer {
    public static final int DEFAULT_PORT = 8790;

    // what the server keeps about one player
    public static class Player {
        public int id;
        public String profileId, clientId, name, profileData;
        public int coins, gems, womParts, fertilizer, coinTreeLevel = 1, womLevel = 1;
        public boolean pro;
        public String gameProgress = "x", buildProgress = "x11";
        public long coinTreeTime; // last collection, 0 = never: a new player's tree is full, as the game shows it
        public int workshopType, workshopID;
        public boolean workshopCompleted;
        public long workshopFinish;
        final Set<String> purchases = new HashSet<String>();
    }

    private final HttpServer http;
    private final List<Player> players = new ArrayList<Player>();

    private GameServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    // starts a server on 127.0.0.1; port 0 takes a free port
    public static GameServer start(int port) throws IOException {
        return new GameServer(port);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    // the stored player with this id, or null
    public synchronized Player player(int id) {
        for (Player p : players)
            if (p.id == id) return p;
        return null;
    }

    public static void main(String[] args) throws IOException {
        GameServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Game server stand-in on http://127.0.0.1:" + server.getPort() + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        try {
            reply = new Gson().toJson(answer(readForm(exchange.getRequestBody())));
        } catch (RuntimeException e) {
            status = 400;
            reply = String.valueOf(e.getMessage());
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, out.length);
        OutputStream os = exchange.getResponseBody();
        os.write(out);
        os.close();
    }

    private static Map<String, String> readForm(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : buf.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    private synchronized Map<String, Object> answer(Map<String, String> q) {
        String action = String.valueOf(q.get("i02"));
        long now = System.currentTimeMillis();
        Player p;
        if (action.equals("su")) {
            p = q.containsKey("i03") ? byProfile(q.get("i03")) : byClient(q.get("i01"));
            if (p == null) return error(1);
            if (q.containsKey("i03")) {
                p.clientId = q.get("i01");
                p.name = q.get("p01");
                p.profileData = q.get("p02");
                p.coins = num(q, "p03");
                p.gems = num(q, "p04");
                p.womParts = num(q, "p05");
                p.fertilizer = num(q, "p06");
            }
            Map<String, Object> body = buildBody(p);
            body.put("soodexUserID", p.id);
            body.put("pro", p.pro);
            body.put("coinTreeTime", p.coinTreeTime);
            int page = q.containsKey("p07") ? num(q, "p07") : 0;
            body.put("gameProgress", page == 0 ? p.gameProgress
                    : p.gameProgress.substring(Math.min((page - 1) * 35 + 1, p.gameProgress.length()), Math.min(page * 35 + 1, p.gameProgress.length())));
            return reply(body, now);
        }
        if (!action.matches("gp|np|cct|bs|bp|bf|bcs")) throw new IllegalArgumentException("unknown action " + action);
        p = player(num(q, "i05"));
        if (p == null) return error(1);
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        switch (action) {
            case "gp":
                p.gameProgress = overwrite(p.gameProgress, num(q, "p01"), q.get("p02"));
                p.coins = num(q, "p03");
                p.gems = num(q, "p04");
                p.womParts = num(q, "p05");
                p.fertilizer = num(q, "p06");
                break;
            case "np":
                if (!p.purchases.add(q.get("b01"))) return error(3);
                p.coins = num(q, "p01");
                p.gems = num(q, "p02");
                body.put("coins", p.coins);
                body.put("gems", p.gems);
                body.put("womParts", p.womParts);
                body.put("fertilizer", p.fertilizer);
                body.put("isPro", p.pro);
                break;
            case "cct":
                int collected = CoinTreeMgr.getGrownCoins(now - p.coinTreeTime, p.coinTreeLevel);
                p.coinTreeTime = now;
                p.coins = num(q, "p01") + collected;
                p.gems = num(q, "p02");
                body.put("coins", p.coins);
                body.put("gems", p.gems);
                body.put("coinsCollected", collected);
                break;
            default:
                completeDueBuild(p, now);
                boolean running = p.workshopType != 0 && !p.workshopCompleted;
                if (action.equals("bs")) {
                    if (running) return error(4);
                    p.workshopType = num(q, "p08");
                    p.workshopID = num(q, "p01");
                    p.workshopCompleted = false;
                    p.workshopFinish = now + num(q, "p03") * 1000L;
                    p.coins = num(q, "p04");
                    p.gems = num(q, "p05");
                    p.womParts = num(q, "p06");
                    p.fertilizer = num(q, "p07");
                } else if (action.equals("bp")) {
                    if (p.workshopType == 0 || p.workshopType != num(q, "p01")) return error(5);
                } else if (action.equals("bf")) {
                    if (!running) return error(5);
                    p.workshopFinish = now;
                    completeDueBuild(p, now);
                    p.coins = num(q, "p01");
                    p.gems = num(q, "p02");
                }
                body = buildBody(p);
        }
        return reply(body, now);
    }

    private Player byProfile(String profileId) {
        for (Player p : players)
            if (profileId.equals(p.profileId)) return p;
        Player p = new Player();
        p.id = players.size() + 1;
        p.profileId = profileId;
        players.add(p);
        return p;
    }

    private Player byClient(String clientId) {
        for (Player p : players)
            if (p.clientId != null && p.clientId.equals(clientId)) return p;
        return null;
    }

    private static void completeDueBuild(Player p, long now) {
        if (p.workshopType == 0 || p.workshopCompleted || now < p.workshopFinish) return;
        if (p.workshopType == 1) p.womLevel++;
        else if (p.workshopType == 2) p.coinTreeLevel++;
        else p.buildProgress = overwrite(p.buildProgress, p.workshopID + 2, "2");
        p.workshopCompleted = true;
    }

    // the text with the slice written at index start, padded with '0' where it was shorter
    private static String overwrite(String text, int start, String slice) {
        StringBuilder sb = new StringBuilder(text);
        while (sb.length() < start + slice.length()) sb.append('0');
        sb.replace(start, start + slice.length(), slice);
        return sb.toString();
    }

    private static Map<String, Object> buildBody(Player p) {
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("coins", p.coins);
        body.put("gems", p.gems);
        body.put("womParts", p.womParts);
        body.put("fertilizer", p.fertilizer);
        body.put("coinTreeLevel", p.coinTreeLevel);
        body.put("womLevel", p.womLevel);
        body.put("buildProgress", p.buildProgress);
        body.put("workshopType", p.workshopType);
        body.put("workshopID", p.workshopID);
        body.put("workshopCompleted", p.workshopCompleted);
        body.put("workshopFinish", p.workshopFinish);
        return body;
    }

    private static int num(Map<String, String> q, String key) {
        return Integer.parseInt(q.get(key));
    }

    private static Map<String, Object> reply(Map<String, Object> body, long now) {
        Map<String, Object> r = error(0);
        r.put("serverTime", now);
        r.put("bodyData", body);
        return r;
    }

    private static Map<String, Object> error(int code) {
        Map<String, Object> r = new LinkedHashMap<String, Object>();
        r.put("errorCode", code);
        return r;
    }
}
