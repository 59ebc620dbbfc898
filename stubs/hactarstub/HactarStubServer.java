/*
 * Stand-in for the app's own server, not the real service and not part of the app. It answers the
 * discovery request (/noa1/backend) and the /noa1/* and /api1/* endpoints that the app's
 * NetworkManager, NoAuthApi and ApiService call, over HTTPS on this machine's loopback address,
 * with the certificate that the app pins (src/main/resources/.../hactarcert.pem; key in
 * stub-key.pem). All state is kept in memory and every answer is computed from it: devices,
 * sessions and logins (the "ch" hash), message threads with an automatic answer, stored
 * statistics, server games against a small engine (GoBoard), search and tsumego over the games it
 * holds (StubGames), area scoring and move analysis of the boards it is sent. Market account
 * logins always fail, purchases are never confirmed: everything stays unpaid.
 *
 * Run: mvn -B -ntp -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=hactarstub.HactarStubServer (port 8443)
 * and start the app with the system property hactar.server set to the URL it prints.
 */
package hactarstub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public class HactarStubServer {

    static class Device { String id, key; User user; }
    static class User {
        int id; String nick, mail;
        final List<JsonObject> levels = new ArrayList<>();
        final List<JsonElement> stats = new ArrayList<>();
        final List<String> downloaded = new ArrayList<>();
    }
    static class Session { String hsid; User user; }
    static class Message { String id, threadId, sender; boolean read; JsonObject body; }
    static class MsgThread { String id; long started; User user; final List<Message> messages = new ArrayList<>(); }
    static class Game { String guid, coll; int level; User user; GoBoard board; String result; }

    final Gson gson = new Gson();
    final Random random = new SecureRandom();
    final Map<String, Device> devices = new LinkedHashMap<>();
    final Map<String, Session> sessions = new LinkedHashMap<>();
    final List<User> users = new ArrayList<>();
    final Map<String, MsgThread> threads = new LinkedHashMap<>();
    final Map<String, Message> messages = new LinkedHashMap<>();
    final List<JsonElement> feedback = new ArrayList<>(), crashes = new ArrayList<>();
    final Map<String, Game> games = new LinkedHashMap<>();
    final StubGames db = new StubGames(this);
    private HttpsServer server;
    private ExecutorService executor;
    private int nextId = 1;

    /** Starts the server on the loopback address; port 0 picks a free port. */
    public static HactarStubServer start(int port) throws IOException {
        HactarStubServer s = new HactarStubServer();
        String pem = read(HactarStubServer.class.getResourceAsStream("/net/alromex/android/net/hactarcert.pem"))
                + read(HactarStubServer.class.getResourceAsStream("/hactarstub/stub-key.pem"));
        HandshakeCertificates certs = new HandshakeCertificates.Builder()
                .heldCertificate(HeldCertificate.decode(pem)).build();
        s.server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.server.setHttpsConfigurator(new HttpsConfigurator(certs.sslContext()));
        s.server.createContext("/", s::handle);
        s.executor = Executors.newCachedThreadPool();
        s.server.setExecutor(s.executor);
        s.server.start();
        return s;
    }

    /** The base URL to give the app in the system property hactar.server. */
    public String getUrl() { return "https://localhost:" + server.getAddress().getPort(); }

    public void stop() {
        server.stop(0);
        executor.shutdown();
    }

    /** Ends every session, as a server restart would: the next API call gets 401. */
    public synchronized void expireSessions() { sessions.clear(); }

    private boolean refuseSessions;
    private int refused;

    /** While set, every API call gets 401, as from a server that loses each new session at once. */
    public synchronized void refuseSessions(boolean refuse) { refuseSessions = refuse; }

    /** How many API calls got 401. */
    public synchronized int getRefusedCount() { return refused; }

    public synchronized List<JsonElement> getStats() {
        List<JsonElement> all = new ArrayList<>();
        for (User u : users) all.addAll(u.stats);
        return all;
    }

    public static void main(String[] args) throws IOException {
        HactarStubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("hactar.server=" + s.getUrl());
    }

    static String read(InputStream in) throws IOException {
        try (InputStream i = in) { return new String(i.readAllBytes(), StandardCharsets.UTF_8); }
    }

    String newId() { return Integer.toString(nextId++, 36) + Long.toHexString(random.nextLong() & 0xffffffL); }

    /** The login hash the app computes: SHA-1 of "hactar-" + hsid + device key + device id, 8 bytes hex. */
    public static String authHash(String hsid, String devId, String devKey) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        byte[] d = md.digest(("hactar-" + hsid.toLowerCase() + devKey.toLowerCase() + devId.toLowerCase()).getBytes());
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) sb.append(String.format("%02x", d[i] & 0xff));
        return sb.toString();
    }

    static class Reply extends Exception {
        final int status;
        Reply(int status) { this.status = status; }
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String out;
        try {
            Map<String, String> q = new LinkedHashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i <= 0) continue;
                String key = kv.substring(0, i), value = URLDecoder.decode(kv.substring(i + 1), "UTF-8");
                // The app encodes cl and ch once more before the client encodes its query.
                q.put(key, key.equals("cl") || key.equals("ch") ? URLDecoder.decode(value, "UTF-8") : value);
            }
            String body = read(ex.getRequestBody());
            String path = ex.getRequestURI().getRawPath();
            synchronized (this) {
                out = dispatch(path, q, body, ex);
            }
        } catch (Reply r) {
            status = r.status;
            out = "{\"http\":" + status + "}";
        } catch (Exception e) {
            status = 500;
            out = "{\"http\":500,\"error\":{\"nro\":1104,\"msg\":" + gson.toJson(String.valueOf(e)) + "}}";
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", path(ex).equals("/noa1/backend") ? "text/plain" : "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    private static String path(HttpExchange ex) { return ex.getRequestURI().getPath(); }

    private String dispatch(String path, Map<String, String> q, String body, HttpExchange ex) throws Exception {
        if (path.equals("/noa1/backend"))
            return "0 " + ex.getRequestHeaders().getFirst("Host") + " stand-in\n";
        if (path.startsWith("/noa1/")) return noAuth(path.substring(6), q, body);
        if (!path.startsWith("/api1/")) throw new Reply(404);
        Session s = sessions.get(ex.getRequestHeaders().getFirst("X-hsid"));
        if (s == null || s.user == null || refuseSessions) {
            refused++;
            throw new Reply(401);
        }
        String[] p = path.substring(6).split("/");
        for (int i = 0; i < p.length; i++) p[i] = URLDecoder.decode(p[i], "UTF-8");
        JsonObject in = body.isEmpty() ? null : JsonParser.parseString(body).isJsonObject() ? JsonParser.parseString(body).getAsJsonObject() : null;
        switch (p[0]) {
            case "user": return user(s.user, p[1], q, body);
            case "stat":
                for (JsonElement e : JsonParser.parseString(body).getAsJsonArray()) s.user.stats.add(e);
                return "{}";
            case "messaging": return messaging(s.user, p, q, in);
            case "play": return gson.toJson(play(s.user, p[1], q));
            case "search": return db.search(p, in);
            case "tsumego": return db.tsumego(s.user, p);
            case "analyse": return db.analyse(p, in);
            default: throw new Reply(404);
        }
    }

    private String noAuth(String what, Map<String, String> q, String body) throws Exception {
        JsonObject r = new JsonObject();
        switch (what) {
            case "createDevice": {
                Device d = new Device();
                d.id = "dev" + newId();
                d.key = Long.toHexString(random.nextLong());
                d.user = new User();
                d.user.id = users.size() + 1;
                d.user.nick = "player" + d.user.id;
                users.add(d.user);
                devices.put(d.id, d);
                JsonObject nd = new JsonObject();
                nd.addProperty("id", d.id);
                nd.addProperty("key", d.key);
                r.add("newdevice", nd);
                return hello(r);
            }
            case "hello": return hello(r);
            case "login": {
                Session s = sessions.get(q.get("hsid"));
                Device d = devices.get(q.get("cl"));
                JsonObject login = new JsonObject();
                // Market account logins (amuser/amsign) cannot be checked here: they always fail.
                if (s != null && d != null && q.get("amsign") == null && q.get("ch") != null
                        && q.get("ch").equals(authHash(s.hsid, d.id, d.key))) {
                    s.user = d.user;
                    login.addProperty("res", "ok");
                    login.addProperty("nick", d.user.nick);
                    login.addProperty("id", d.user.id);
                    notify(d.user, r);
                } else login.addProperty("res", "failed");
                r.add("login", login);
                return r.toString();
            }
            case "feedback": feedback.add(JsonParser.parseString(body)); return "{}";
            case "crashReport": crashes.add(JsonParser.parseString(body)); return "{}";
            default: throw new Reply(404);
        }
    }

    private String hello(JsonObject r) {
        Session s = new Session();
        s.hsid = newId() + Long.toHexString(random.nextLong());
        sessions.put(s.hsid, s);
        JsonObject sm = new JsonObject();
        sm.addProperty("hsid", s.hsid);
        r.add("session", sm);
        r.addProperty("time", System.currentTimeMillis());
        return r.toString();
    }

    /** Message of the day and features for the user; nothing is paid, so every feature is off. */
    private JsonObject notify(User u, JsonObject r) {
        int unread = 0;
        for (MsgThread t : threads.values())
            if (t.user == u) for (Message m : t.messages) if (!m.read && !m.sender.equals(u.nick)) unread++;
        int newColl = db.collectionIds().size();
        for (String id : u.downloaded) if (db.collectionIds().contains(id)) newColl--;
        JsonObject msg = null;
        if (unread > 0) {
            msg = new JsonObject();
            msg.addProperty("msg", "You have " + unread + " new answer" + (unread > 1 ? "s" : "") + " to your messages.");
            msg.addProperty("action", "feedback_response");
        } else if (newColl > 0) {
            msg = new JsonObject();
            msg.addProperty("msg", newColl + " tsumego collection" + (newColl > 1 ? "s are" : " is") + " waiting for you.");
            msg.addProperty("action", "tsumegos");
        }
        if (msg != null) {
            msg.add("actionExtra", new JsonObject());
            msg.addProperty("showTimeMax", 7 * 24 * 3600 * 1000L);
        }
        r.add("msg", msg);
        JsonObject features = new JsonObject(), all = new JsonObject();
        for (String f : new String[] {"Ai", "NetBasic"}) {
            JsonObject fs = new JsonObject();
            fs.addProperty("enabled", false);
            all.add(f, fs);
        }
        features.add("features", all);
        r.add("features", features);
        return r;
    }

    private String user(User u, String what, Map<String, String> q, String body) throws Reply {
        JsonObject r = new JsonObject();
        switch (what) {
            case "notify": return notify(u, r).toString();
            case "updateuser": {
                String nick = q.get("nick");
                if (nick != null && !nick.isEmpty() && !nick.equals(u.nick)) {
                    for (User o : users)
                        if (nick.equalsIgnoreCase(o.nick)) return error(r, 1108, "Nickname taken");
                    u.nick = nick;
                }
                if (q.get("mail") != null) u.mail = q.get("mail");
                JsonObject ui = new JsonObject();
                ui.addProperty("nick", u.nick);
                r.add("updateuser", ui);
                return r.toString();
            }
            case "levels": {
                int start = q.containsKey("start") ? Integer.parseInt(q.get("start")) : 0;
                JsonArray l = new JsonArray();
                for (int i = Math.max(start, 0); i < u.levels.size(); i++) l.add(u.levels.get(i));
                r.addProperty("levelsOk", u.levels.size());
                r.add("level", l);
                r.add("collection", collections());
                return r.toString();
            }
            case "listsubs": {
                JsonArray cat = new JsonArray();
                for (String[] p : new String[][] {{"netbasic", "Game search", "Search the server's games"},
                        {"ai", "Analysis", "Move analysis by the server"}}) {
                    JsonObject g = new JsonObject();
                    g.addProperty("prod", p[0]);
                    g.addProperty("title", p[1]);
                    g.addProperty("desc", p[2]);
                    g.addProperty("enabled", true);
                    cat.add(g);
                }
                r.add("gamecatalog", cat);
                return r.toString();
            }
            // The store is not reachable from here: no purchase is ever confirmed.
            case "googlesubs": return error(r, 1108, "Purchase not verified");
            case "purchases": {
                JsonObject in = JsonParser.parseString(body).getAsJsonObject();
                r.add("missingProducts", in.has("productIds") ? in.get("productIds") : new JsonArray());
                r.add("missingTokens", in.has("purchaseTokens") ? in.get("purchaseTokens") : new JsonArray());
                return r.toString();
            }
            default: throw new Reply(404);
        }
    }

    static String error(JsonObject r, int nro, String text) {
        JsonObject e = new JsonObject();
        e.addProperty("nro", nro);
        e.addProperty("msg", text);
        r.addProperty("http", 400);
        r.add("error", e);
        return r.toString();
    }

    private JsonObject messageJson(Message m) {
        JsonObject j = new JsonObject();
        j.addProperty("messageId", m.id);
        j.addProperty("threadId", m.threadId);
        j.addProperty("sender", m.sender);
        j.addProperty("read", m.read);
        j.add("message", m.body);
        return j;
    }

    private Message addMessage(MsgThread t, String sender, JsonObject body) {
        Message m = new Message();
        m.id = "m" + newId();
        m.threadId = t.id;
        m.sender = sender;
        m.read = false;
        m.body = body;
        t.messages.add(m);
        messages.put(m.id, m);
        return m;
    }

    private String messaging(User u, String[] p, Map<String, String> q, JsonObject in) throws Reply {
        JsonObject r = new JsonObject();
        if (p[1].equals("post") || (p.length > 3 && p[3].equals("reply"))) {
            MsgThread t;
            if (p[1].equals("post")) {
                t = new MsgThread();
                t.id = "t" + newId();
                t.started = System.currentTimeMillis();
                t.user = u;
                threads.put(t.id, t);
            } else {
                t = threads.get(p[2]);
                if (t == null || t.user != u) throw new Reply(404);
            }
            Message m = addMessage(t, u.nick, in);
            m.read = true;
            db.addAttachment(in, u.nick);
            // The stand-in's operator answers every message at once, saying what it received.
            String text = in.has("message") && !in.get("message").isJsonNull() ? in.get("message").getAsString() : "";
            JsonObject answer = new JsonObject();
            answer.addProperty("message", "Received " + text.length() + " characters"
                    + (in.has("attachments") && in.getAsJsonObject("attachments").has("sgf") ? " and a game" : "")
                    + " from " + u.nick + ".");
            addMessage(t, "admin", answer);
            r.add("msg", messageJson(m));
            return r.toString();
        }
        JsonArray a = new JsonArray();
        switch (p[1]) {
            case "threads":
                for (MsgThread t : threads.values()) {
                    if (t.user != u) continue;
                    boolean unread = false;
                    for (Message m : t.messages) unread |= !m.read && !m.sender.equals(u.nick);
                    if (p.length > 2) { if (unread) a.add(t.id); continue; }
                    JsonObject j = new JsonObject();
                    j.addProperty("threadId", t.id);
                    j.addProperty("started", t.started);
                    JsonObject first = t.messages.get(0).body;
                    j.add("firstMessage", first.get("message"));
                    a.add(j);
                }
                return a.toString();
            case "thread": {
                MsgThread t = threads.get(p[2]);
                if (t == null || t.user != u) throw new Reply(404);
                for (Message m : t.messages) a.add(messageJson(m));
                return a.toString();
            }
            case "message": {
                Message m = messages.get(p[2]);
                if (m == null || threads.get(m.threadId).user != u) throw new Reply(404);
                m.read = true;
                r.add("msg", messageJson(m));
                return r.toString();
            }
            default: throw new Reply(404);
        }
    }

    /** The server's game collections: one per board size, the level sets the engine's care. */
    static JsonArray collections() {
        JsonArray a = new JsonArray();
        for (int size : new int[] {9, 13}) {
            JsonObject c = new JsonObject();
            c.addProperty("id", "SRV" + size);
            c.addProperty("visib", 1);
            c.addProperty("levels", 10);
            c.addProperty("desc", size + "x" + size + " against the server");
            c.addProperty("icon", "srv");
            a.add(c);
        }
        return a;
    }

    private JsonObject play(User u, String what, Map<String, String> q) throws Reply {
        JsonObject r = new JsonObject();
        Game g;
        if (what.equals("newgame")) {
            g = new Game();
            // the client reads the game id as a UUID (gameinfo GWRIGI)
            g.guid = new java.util.UUID(random.nextLong(), random.nextLong()).toString();
            g.coll = q.getOrDefault("coll", "SRV9");
            g.level = Integer.parseInt(q.getOrDefault("level", "1"));
            g.user = u;
            int size = g.coll.startsWith("SRV") ? Integer.parseInt(g.coll.substring(3)) : 9;
            g.board = new GoBoard(size);
            games.put(g.guid, g);
            db.addGame(g);
        } else {
            g = games.get(q.get("guid"));
            if (g == null || g.user != u) return errorJson(r, 1103, "Game not found");
        }
        int n = q.containsKey("n") ? Integer.parseInt(q.get("n")) : 0;
        String pos = q.get("p");
        boolean finished = g.result != null;
        if (!finished && pos != null && (what.equals("play") || what.equals("startgame"))) {
            int color = "b".equalsIgnoreCase(q.get("c")) ? GoBoard.BLACK : GoBoard.WHITE;
            if (n != g.board.moves.size() + 1 || color != g.board.nextColor() || !g.board.play(color, g.board.toPoint(pos)))
                return errorJson(r, 1104, "Illegal move");
            if (!g.board.isOver()) {
                int reply = g.board.chooseMove(3 - color, g.level, random);
                g.board.play(3 - color, reply);
                JsonObject pm = new JsonObject();
                pm.addProperty("c", color == GoBoard.BLACK ? "w" : "b");
                pm.addProperty("n", g.board.moves.size());
                pm.addProperty("p", reply < 0 ? "pass" : g.board.toSgf(reply));
                r.add("play", pm);
            }
            if (g.board.isOver()) finish(g, g.board.result());
        } else if (!finished && what.equals("undo")) {
            GoBoard b = new GoBoard(g.board.size);
            List<int[]> keep = g.board.moves.subList(0, Math.max(0, Math.min(n, g.board.moves.size() - 2)));
            for (int[] m : keep) b.play(m[0], m[1]);
            g.board = b;
        } else if (!finished && what.equals("hints")) {
            StringBuilder h = new StringBuilder();
            int i = 0;
            for (int p : g.board.rateMoves(g.board.nextColor(), 10, random).keySet())
                if (i++ < 3) h.append(g.board.toSgf(p));
            r.addProperty("hints", h.toString());
        } else if (!finished && what.equals("resign")) {
            finish(g, g.board.nextColor() == GoBoard.BLACK ? "W+R" : "B+R");
        }
        // The whole record comes when a game is opened or ends; a reply to a move, a join or a
        // hint request carries only what changed, and "respond" when the player may move.
        if (what.equals("newgame") || what.equals("startgame") || g.result != null)
            r.addProperty("sgf", sgf(g));
        else if (!what.equals("hints"))
            r.addProperty("respond", "");
        if (g.result != null) {
            r.addProperty("score", g.result);
            r.addProperty("scoring", true);
            StringBuilder ba = new StringBuilder(), wa = new StringBuilder();
            int[] area = g.board.area();
            for (int p = 0; p < area.length; p++)
                (area[p] == GoBoard.BLACK ? ba : area[p] == GoBoard.WHITE ? wa : new StringBuilder()).append(g.board.toSgf(p));
            r.addProperty("barea", ba.toString());
            r.addProperty("warea", wa.toString());
        }
        return r;
    }

    private static JsonObject errorJson(JsonObject r, int nro, String text) {
        return JsonParser.parseString(error(r, nro, text)).getAsJsonObject();
    }

    String sgf(Game g) {
        Map<String, String> info = new LinkedHashMap<>();
        info.put("PB", g.user.nick);
        info.put("PW", "Hactar stand-in " + g.coll + " level " + g.level);
        info.put("GN", g.guid);
        // game id and level key ("collection@level"), as the client keeps them in the gameinfo
        info.put("GWRIGI", g.guid);
        info.put("GWRIEL", g.coll + "@" + g.level);
        if (g.result != null) info.put("RE", g.result);
        return g.board.toSgfGame(info);
    }

    private void finish(Game g, String result) {
        g.result = result;
        JsonObject l = new JsonObject();
        l.addProperty("coll", g.coll);
        l.addProperty("lvl", g.level);
        l.addProperty("i", result.startsWith("B") ? "won" : "lost");
        l.addProperty("s", result);
        g.user.levels.add(l);
    }
}
