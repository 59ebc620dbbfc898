/*
 * Stand-in code, not part of the app: the game store of the stand-in server (HactarStubServer).
 * It holds the server games played against it, the games sent as message attachments and the
 * tsumego collections it serves (tsumego-*.sgf beside this file), and answers the /api1/search,
 * /api1/tsumego and /api1/analyse endpoints from them and from the boards it is sent.
 */
package hactarstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import go.board.GoBoard2;
import net.alromex.util.GsonHelpers;

public class StubGames {

    static class Entry { String id, type, sgf; HactarStubServer.Game game; }

    /** Tsumego collections served, by file name under /hactarstub/. */
    static final String[] COLLECTIONS = {"tsumego-basic"};

    private final HactarStubServer server;
    private final Map<String, Entry> games = new LinkedHashMap<>();
    private final Map<String, List<Entry>> tsumego = new LinkedHashMap<>();
    private final Map<String, JsonArray> searches = new LinkedHashMap<>();
    private final Map<String, JsonArray> analyses = new LinkedHashMap<>();
    private long lastUpdate = System.currentTimeMillis();

    StubGames(HactarStubServer server) {
        this.server = server;
        for (String name : COLLECTIONS) {
            List<Entry> list = new ArrayList<>();
            try {
                String text = HactarStubServer.read(getClass().getResourceAsStream("/hactarstub/" + name + ".sgf"));
                int depth = 0, start = 0;
                for (int i = 0; i < text.length(); i++) {
                    char c = text.charAt(i);
                    if (c == '[') while (++i < text.length() && text.charAt(i) != ']') if (text.charAt(i) == '\\') i++;
                    if (c == '(' && depth++ == 0) start = i;
                    if (c == ')' && --depth == 0) list.add(add("TSUMEGO", text.substring(start, i + 1), null));
                }
            } catch (IOException | NullPointerException e) {
                // a collection that cannot be read is not served
            }
            if (!list.isEmpty()) tsumego.put(name.substring(8), list);
        }
    }

    List<String> collectionIds() { return new ArrayList<>(tsumego.keySet()); }

    private Entry add(String type, String sgf, HactarStubServer.Game game) {
        Entry e = new Entry();
        e.id = type.toLowerCase() + (games.size() + 1);
        e.type = type;
        e.sgf = sgf;
        e.game = game;
        games.put(e.id, e);
        lastUpdate = System.currentTimeMillis();
        return e;
    }

    void addGame(HactarStubServer.Game g) { add("PRO", null, g); }

    /** Keeps a game sent as a message attachment. */
    void addAttachment(JsonObject message, String sender) {
        if (message == null || !message.has("attachments") || !message.get("attachments").isJsonObject()) return;
        JsonObject a = message.getAsJsonObject("attachments");
        if (a.has("sgf") && a.getAsJsonObject("sgf").has("text"))
            add("MISC", a.getAsJsonObject("sgf").get("text").getAsString(), null);
    }

    private String sgfOf(Entry e) { return e.game != null ? server.sgf(e.game) : e.sgf; }

    String search(String[] p, JsonObject in) throws HactarStubServer.Reply {
        JsonObject r = new JsonObject();
        switch (p[1]) {
            case "dbstatus": {
                JsonObject types = new JsonObject();
                for (Entry e : games.values()) {
                    if (!types.has(e.type)) {
                        JsonObject c = new JsonObject();
                        c.addProperty("count", 0);
                        types.add(e.type, c);
                    }
                    JsonObject c = types.getAsJsonObject(e.type);
                    c.addProperty("count", c.get("count").getAsInt() + 1);
                }
                JsonObject db = new JsonObject(), status = new JsonObject();
                db.add("sgfStatus", types);
                status.add("db", db);
                r.addProperty("lastUpdate", lastUpdate);
                r.add("status", status);
                return r.toString();
            }
            case "start": {
                String id = "s" + server.newId();
                searches.put(id, runSearch(in));
                r.addProperty("searchId", id);
                return r.toString();
            }
            case "result": {
                JsonArray rows = searches.get(p[2]);
                if (rows == null) return HactarStubServer.error(r, 1201, "No such search");
                r.add("results", rows);
                return r.toString();
            }
            case "db": {
                String id = p[4].startsWith("/") ? p[4].substring(1) : p[4];
                Entry e = games.get(id);
                if (e == null) throw new HactarStubServer.Reply(404);
                r.addProperty("sgf", sgfOf(e));
                return r.toString();
            }
            default: throw new HactarStubServer.Reply(404);
        }
    }

    private static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    /** Text conditions (like, <, >, =) on the game info, then the pattern's stones at their own points. */
    private JsonArray runSearch(JsonObject in) {
        JsonArray rows = new JsonArray();
        JsonObject params = in.has("params") && in.get("params").isJsonObject() ? in.getAsJsonObject("params") : null;
        JsonArray types = params != null && params.has("sgfType") && params.get("sgfType").isJsonArray() ? params.getAsJsonArray("sgfType") : null;
        JsonObject pattern = in.has("pattern") && in.get("pattern").isJsonObject() ? in.getAsJsonObject("pattern") : null;
        Map<Integer, Integer> stones = new LinkedHashMap<>();
        int sx = pattern != null && pattern.has("sX") ? pattern.get("sX").getAsInt() : 0;
        int sy = pattern != null && pattern.has("sY") ? pattern.get("sY").getAsInt() : 0;
        boolean altCol = pattern != null && pattern.has("altCol") && pattern.get("altCol").getAsBoolean();
        if (pattern != null && pattern.has("n") && pattern.get("n").isJsonArray())
            for (JsonElement line : pattern.getAsJsonArray("n")) {
                String s = line.getAsString();
                int x = s.charAt(0) - 'a', y = s.charAt(1) - 'a';
                for (String v : s.substring(2).trim().split(" ")) {
                    if (v.isEmpty() || !Character.isDigit(v.charAt(0))) continue;
                    int color = (int) (Long.parseLong(v) & 3);
                    if (color != 0) stones.put(y * 1000 + x, color);
                    x++;
                }
            }
        for (Entry e : games.values()) {
            if (types != null && types.size() > 0 && !types.toString().contains("\"" + e.type + "\"")) continue;
            Map<String, String> info = new LinkedHashMap<>();
            String sgf = sgfOf(e);
            GoBoard whole = GoBoard.fromSgf(sgf, info);
            if (!textMatches(in.has("textConditions") && in.get("textConditions").isJsonObject()
                    ? in.getAsJsonObject("textConditions") : null, info)) continue;
            // Replays the game and stops at the first position that holds the pattern.
            GoBoard b = whole.startPosition();
            int found = stones.isEmpty() ? whole.moves.size() : -1;
            for (int k = 0; found < 0 && k <= whole.moves.size(); k++) {
                if (k > 0) b.play(whole.moves.get(k - 1)[0], whole.moves.get(k - 1)[1]);
                if (matches(b, stones, false) || (altCol && matches(b, stones, true))) found = k;
            }
            if (found < 0) continue;
            if (stones.isEmpty()) b = whole;
            int w = sx > 0 ? Math.min(sx, b.size) : b.size, h = sy > 0 ? Math.min(sy, b.size) : b.size;
            JsonObject row = new JsonObject(), diagram = new JsonObject(), g = new JsonObject(), gi = new JsonObject();
            diagram.addProperty("sX", w);
            diagram.addProperty("sY", h);
            JsonArray lines = new JsonArray();
            for (int y = 0; y < h; y++) {
                StringBuilder l = new StringBuilder(b.toSgf(y * b.size));
                for (int x = 0; x < w; x++) l.append(x > 0 ? " " : "").append(b.get(x, y));
                lines.add(l.toString());
            }
            diagram.add("n", lines);
            row.add("b", diagram);
            row.addProperty("m", 1);
            row.addProperty("d", 0);
            if (found < whole.moves.size()) {
                int[] next = whole.moves.get(found);
                if (next[1] >= 0 && next[1] % b.size < w && next[1] / b.size < h) {
                    JsonObject f = new JsonObject();
                    f.addProperty("p", b.toSgf(next[1]));
                    f.addProperty("c", next[0]);
                    f.addProperty("n", 1);
                    JsonArray fa = new JsonArray();
                    fa.add(f);
                    row.add("f", fa);
                }
            }
            for (String k : new String[] {"PB", "BR", "PW", "WR", "RE", "DT"})
                if (info.containsKey(k)) gi.addProperty(k, info.get(k));
            g.add("gi", gi);
            g.addProperty("dp", 0);
            g.addProperty("h", "hactardb://db/" + e.id);
            g.addProperty("n", 0);
            g.addProperty("m", "application/x-go-sgf");
            g.addProperty("p", found);
            row.add("g", g);
            row.addProperty("k", info.getOrDefault("DT", e.id));
            rows.add(row);
        }
        return rows;
    }

    private static boolean matches(GoBoard b, Map<Integer, Integer> stones, boolean swap) {
        for (Map.Entry<Integer, Integer> s : stones.entrySet()) {
            int x = s.getKey() % 1000, y = s.getKey() / 1000;
            if (x >= b.size || y >= b.size) return false;
            int want = swap ? 3 - s.getValue() : s.getValue();
            if (b.get(x, y) != want) return false;
        }
        return true;
    }

    private static boolean textMatches(JsonObject cond, Map<String, String> info) {
        if (cond == null || !cond.has("cond") || !cond.get("cond").isJsonArray()) return true;
        for (JsonElement t : cond.getAsJsonArray("cond")) {
            JsonObject term = t.getAsJsonObject();
            String key = str(term, "key"), rel = str(term, "rel"), value = str(term, "value");
            String have = info.get(key);
            if (value == null) continue;
            if (have == null) return false;
            int cmp = have.compareToIgnoreCase(value);
            boolean ok = "like".equals(rel) ? have.toLowerCase().contains(value.toLowerCase())
                    : ">".equals(rel) ? cmp > 0 : "<".equals(rel) ? cmp < 0 : cmp == 0;
            if (!ok) return false;
        }
        return true;
    }

    String tsumego(HactarStubServer.User u, String[] p) throws HactarStubServer.Reply {
        JsonObject r = new JsonObject();
        if (p[1].equals("collections")) {
            JsonArray cat = new JsonArray();
            for (String id : tsumego.keySet()) cat.add(collectionInfo(id));
            r.add("tsumegocatalog", cat);
            return r.toString();
        }
        List<Entry> list = p.length > 2 ? tsumego.get(p[2]) : null;
        if (list == null) throw new HactarStubServer.Reply(404);
        if (!u.downloaded.contains(p[2])) u.downloaded.add(p[2]);
        r.add("collection", collectionInfo(p[2]));
        JsonArray ts = new JsonArray();
        for (Entry e : list) {
            Map<String, String> info = new LinkedHashMap<>();
            GoBoard.fromSgf(e.sgf, info);
            JsonObject t = new JsonObject();
            t.addProperty("name", info.getOrDefault("GN", e.id));
            t.addProperty("id", e.id);
            t.addProperty("sgf", Base64.getEncoder().encodeToString(e.sgf.getBytes(StandardCharsets.UTF_8)));
            t.addProperty("visited", 0);
            t.addProperty("solved", 0);
            t.addProperty("solvedHints", 0);
            ts.add(t);
        }
        r.add("tsumegos", ts);
        return r.toString();
    }

    private JsonObject collectionInfo(String id) {
        List<Entry> list = tsumego.get(id);
        Map<String, String> info = new LinkedHashMap<>();
        GoBoard.fromSgf(list.get(0).sgf, info);
        JsonObject c = new JsonObject();
        c.addProperty("id", id);
        c.addProperty("title", info.getOrDefault("EV", id));
        c.addProperty("desc", list.size() + " problems");
        c.addProperty("version", 1);
        c.addProperty("tsumegoCount", list.size());
        c.addProperty("category", 20); // the app lists collections under their category (20 = beginner)
        return c;
    }

    /** Reads a board in the app's JSON form: {x, y, komi, setup:["Bdd"], moves:["Wpp"], next}. */
    private static GoBoard board(JsonObject j) {
        GoBoard b = new GoBoard(j.get("x").getAsInt());
        if (j.has("komi")) b.komi = j.get("komi").getAsFloat();
        for (String part : new String[] {"setup", "moves"})
            if (j.has(part)) for (JsonElement m : j.getAsJsonArray(part)) {
                String s = m.getAsString();
                int color = s.startsWith("B") ? GoBoard.BLACK : GoBoard.WHITE;
                if (part.equals("setup")) { if (b.toPoint(s.substring(1)) >= 0) b.setup(color, b.toPoint(s.substring(1))); }
                else b.play(color, b.toPoint(s.substring(1)));
            }
        return b;
    }

    /**
     * Rates the next player's moves on the board j; the score of each is the area count after it and the best
     * reply. The root carries the hash of j as the app's board hashes it, by which the app matches the result.
     */
    private JsonObject evaluate(JsonObject j, int visits, Random random) {
        GoBoard b = board(j);
        int color = b.nextColor();
        JsonObject moves = new JsonObject(), root = new JsonObject(), result = new JsonObject();
        int rank = 0;
        JsonObject best = null;
        for (int p : b.rateMoves(color, 10, random).keySet()) {
            if (rank >= 5) break;
            GoBoard after = b.copy();
            after.play(color, p);
            after.play(3 - color, after.chooseMove(3 - color, 10, random));
            float score = after.score(color);
            JsonObject ev = new JsonObject();
            ev.addProperty("visits", visits / (rank + 2));
            ev.addProperty("wr", (float) (1 / (1 + Math.exp(-score / 5))));
            ev.addProperty("score", score);
            moves.add(b.toSgf(p), ev);
            if (best == null) best = ev;
            rank++;
        }
        root.addProperty("hash", GsonHelpers.getGson().fromJson(j, GoBoard2.class).getHash());
        root.addProperty("komi", b.komi);
        if (best != null) root.add("evaluation", best);
        result.add("root", root);
        result.add("moves", moves);
        return result;
    }

    String analyse(String[] p, JsonObject in) throws HactarStubServer.Reply {
        JsonObject r = new JsonObject();
        if (p[1].equals("config")) {
            JsonObject c = new JsonObject();
            c.addProperty("moveAnalysisIterations", 100);
            c.addProperty("extraAnalysisIterations", 50);
            c.addProperty("gameAnalysisIterations", 50);
            c.addProperty("scoreAnalysisIterations", 100);
            r.add("config", c);
            return r.toString();
        }
        if (p[1].equals("score")) {
            GoBoard b = board(in.getAsJsonObject("game"));
            JsonArray black = new JsonArray(), white = new JsonArray();
            int[] area = b.area();
            for (int i = 0; i < area.length; i++)
                if (area[i] != 0) (area[i] == GoBoard.BLACK ? black : white).add(b.toSgf(i));
            JsonObject areas = new JsonObject();
            areas.add("blackArea", black);
            areas.add("whiteArea", white);
            r.add("areas", areas);
            return r.toString();
        }
        if (p.length > 2) {
            JsonArray results = analyses.get(p[2]);
            if (results == null) throw new HactarStubServer.Reply(404);
            r.addProperty("searchComplete", true);
            r.add("result", results);
            return r.toString();
        }
        JsonArray results = new JsonArray();
        if (p[1].equals("game")) {
            for (JsonElement b : in.getAsJsonArray("boards")) results.add(evaluate(b.getAsJsonObject(), 50, server.random));
        } else {
            results.add(evaluate(in.getAsJsonObject("game"), in.has("mainSearch") && in.get("mainSearch").getAsBoolean() ? 100 : 50, server.random));
        }
        String id = "a" + server.newId();
        analyses.put(id, results);
        r.addProperty("id", id);
        return r.toString();
    }
}
