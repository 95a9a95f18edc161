/*
 * Part of the local web stand-in (see WebStandIn): the app's own account server, on whatever host the app's
 * history URL names (account.php, history.php and livedash.php side by side). Kept in memory:
 *  - account.php: start (a 6-digit code "sent" by e-mail: printed in the stand-in's log), verify (code -> token,
 *    needsProfile for a new user), profile (name, mobile; a new e-mail needs its own code), get/put (the account's
 *    data snapshot), logout, delete;
 *  - history.php?...&list=trips: trip sync, last write wins by updatedAt, with removal tombstones and a cursor "now";
 *    history.php without list=trips: the same sync for other lists (items under "items", e.g. watched videos);
 *  - livedash.php: ping/push from the phone (state, route; the reply says whether someone watches and carries queued
 *    commands), and watch/cmd for the dashboard viewer.
 */
package standin.web;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import standin.web.WebStandIn.Req;
import standin.web.WebStandIn.Resp;

final class AccountServer implements WebStandIn.Handler {
    private static final long CODE_MS = 15 * 60_000L, WATCH_MS = 10_000L;
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final class User {
        String id, email, name = "", mobile = "";
        Object data; // the snapshot the phone put, or null
    }

    private static final class Code {
        String code;
        long until;
        int tries;
    }

    /** One synced list: id -> (item, server cursor when it changed), tombstones id -> (removed at, cursor). */
    private static final class SyncList {
        final Map<String, Object[]> items = new LinkedHashMap<>();
        final Map<String, long[]> removed = new LinkedHashMap<>();
    }

    private static final class Dash {
        Object state, route;
        long stateAt, seenAt, watchedUntil;
        final List<Map<String, Object>> cmds = new ArrayList<>();
    }

    private final Map<String, User> users = new HashMap<>();     // by e-mail
    private final Map<String, Code> codes = new HashMap<>();     // by e-mail
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<String, SyncList> lists = new HashMap<>(); // by owner + list name
    private final Map<String, Dash> dashes = new HashMap<>();    // by user id
    private long cursor;
    private int nextUser = 1;

    @Override
    public synchronized Resp handle(Req req) {
        String file = req.path.substring(req.path.lastIndexOf('/') + 1);
        if (file.equals("history.php")) return history(req);
        if (!req.method.equals("POST")) return Resp.error(405, "POST a JSON object");
        Map<String, Object> body = Json.object(req.text());
        return file.equals("account.php") ? account(body) : liveDash(body);
    }

    private long tick() {
        cursor = Math.max(cursor + 1, System.currentTimeMillis());
        return cursor;
    }

    private static Map<String, Object> userJson(User u) {
        return Json.obj("id", u.id, "name", u.name, "email", u.email, "mobile", u.mobile);
    }

    private static String email(Map<String, Object> body) {
        return Json.str(body, "email").trim().toLowerCase(Locale.ROOT);
    }

    private static boolean validEmail(String e) {
        return e.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    /** Checks a code sent to the e-mail; a right code is used up, five wrong tries spoil it. */
    private String checkCode(String email, String code) {
        Code c = codes.get(email);
        if (c == null || System.currentTimeMillis() > c.until) return "The code has expired. Ask for a new one.";
        if (!c.code.equals(code.trim())) {
            if (++c.tries >= 5) codes.remove(email);
            return "Wrong code.";
        }
        codes.remove(email);
        return null;
    }

    // ---- account.php ----

    private Resp account(Map<String, Object> body) {
        String action = Json.str(body, "action");
        if (action.equals("start")) {
            String email = email(body);
            if (!validEmail(email)) return Resp.error(400, "Please enter a valid e-mail address.");
            Code c = new Code();
            c.code = String.format("%06d", RANDOM.nextInt(1_000_000));
            c.until = System.currentTimeMillis() + CODE_MS;
            codes.put(email, c);
            WebStandIn.log("account code for " + email + ": " + c.code);
            return Resp.json(Json.obj("ok", true, "sent", true));
        }
        if (action.equals("verify")) {
            String email = email(body);
            String problem = checkCode(email, Json.str(body, "code"));
            if (problem != null) return Resp.error(400, problem);
            User u = users.get(email);
            if (u == null) {
                u = new User();
                u.id = String.valueOf(nextUser++);
                u.email = email;
                users.put(email, u);
            }
            String token = token();
            tokens.put(token, u);
            return Resp.json(Json.obj("token", token, "needsProfile", u.name.isEmpty() || u.mobile.isEmpty(), "user", userJson(u)));
        }
        User u = tokens.get(Json.str(body, "token"));
        if (u == null) return Resp.error(401, "Please sign in again.");
        switch (action) {
            case "profile": {
                String name = Json.str(body, "name").trim(), mobile = Json.str(body, "mobile").trim();
                if (name.isEmpty()) return Resp.error(400, "Please enter your name.");
                if (mobile.length() < 6) return Resp.error(400, "Please enter your mobile number.");
                String newEmail = email(body);
                if (!newEmail.isEmpty() && !newEmail.equals(u.email)) {
                    if (!validEmail(newEmail)) return Resp.error(400, "Please enter a valid e-mail address.");
                    if (users.containsKey(newEmail)) return Resp.error(409, "That e-mail belongs to another account.");
                    String problem = checkCode(newEmail, Json.str(body, "code"));
                    if (problem != null) return Resp.error(400, problem);
                    users.remove(u.email);
                    u.email = newEmail;
                    users.put(newEmail, u);
                }
                u.name = name;
                u.mobile = mobile;
                return Resp.json(Json.obj("user", userJson(u)));
            }
            case "get": {
                Map<String, Object> out = Json.obj("user", userJson(u));
                if (u.data != null) out.put("data", u.data);
                return Resp.json(out);
            }
            case "put": {
                Object data = body.get("data");
                if (!(data instanceof Map)) return Resp.error(400, "data must be an object");
                u.data = data;
                return Resp.json(Json.obj("ok", true, "savedAt", System.currentTimeMillis()));
            }
            case "logout":
                tokens.remove(Json.str(body, "token"));
                return Resp.json(Json.obj("ok", true));
            case "delete":
                users.remove(u.email);
                tokens.values().removeIf(x -> x == u);
                lists.keySet().removeIf(k -> k.startsWith("user:" + u.id + "|"));
                dashes.remove(u.id);
                return Resp.json(Json.obj("ok", true, "deleted", true));
            default:
                return Resp.error(400, "Unknown action " + action);
        }
    }

    private static String token() {
        StringBuilder b = new StringBuilder();
        for (int k = 0; k < 32; k++) b.append("0123456789abcdef".charAt(RANDOM.nextInt(16)));
        return b.toString();
    }

    // ---- history.php ----

    /** Whose lists: the user of a token found in the query, else the rest of the query (one shared list if empty). */
    private String owner(Req req) {
        StringBuilder rest = new StringBuilder();
        for (Map.Entry<String, String> p : req.params.entrySet()) {
            if (p.getKey().equals("list")) continue;
            User u = tokens.get(p.getValue());
            if (u != null) return "user:" + u.id;
            rest.append(p.getKey()).append('=').append(p.getValue()).append('&');
        }
        return "query:" + rest;
    }

    private Resp history(Req req) {
        String list = req.param("list").isEmpty() ? "videos" : req.param("list");
        SyncList s = lists.computeIfAbsent(owner(req) + "|" + list, k -> new SyncList());
        String key = list.equals("trips") ? "trips" : "items";
        if (req.method.equals("GET")) {
            List<Object> items = new ArrayList<>();
            for (Object[] v : s.items.values()) items.add(v[0]);
            return Resp.json(Json.obj(key, items, "now", cursor));
        }
        Map<String, Object> body = Json.object(req.text());
        long since = Json.num(body, "since", 0);
        long now = tick();
        Map<String, Object> removed = Json.map(body.get("removed"));
        if (removed != null) {
            for (Map.Entry<String, Object> r : removed.entrySet()) {
                long at = r.getValue() instanceof Number ? ((Number) r.getValue()).longValue() : now;
                long[] old = s.removed.get(r.getKey());
                if (old != null && old[0] >= at) continue;
                s.removed.put(r.getKey(), new long[]{at, now});
                s.items.remove(r.getKey());
            }
        }
        List<Object> incoming = Json.list(body.get(key));
        if (incoming == null) incoming = Json.list(body.get(list));
        if (incoming != null) {
            for (Object o : incoming) {
                Map<String, Object> item = Json.map(o);
                if (item == null || !item.containsKey("id")) continue;
                if (list.equals("trips") && (Json.num(item, "startAt", -1) < 0 || Json.num(item, "endAt", -1) < 0)) continue;
                String id = Json.str(item, "id");
                long updated = Json.num(item, "updatedAt", 0);
                long[] gone = s.removed.get(id);
                if (gone != null && gone[0] >= updated) continue; // removed after this edit
                Object[] old = s.items.get(id);
                if (old != null && Json.num(Json.map(old[0]), "updatedAt", 0) >= updated) continue;
                s.removed.remove(id);
                s.items.put(id, new Object[]{item, now});
            }
        }
        List<Object> changed = new ArrayList<>();
        for (Object[] v : s.items.values()) if ((Long) v[1] > since) changed.add(v[0]);
        Map<String, Object> gone = new LinkedHashMap<>();
        for (Map.Entry<String, long[]> r : s.removed.entrySet()) if (r.getValue()[1] > since) gone.put(r.getKey(), r.getValue()[0]);
        return Resp.json(Json.obj(key, changed, "removed", gone, "now", now));
    }

    // ---- livedash.php ----

    private Resp liveDash(Map<String, Object> body) {
        User u = tokens.get(Json.str(body, "token"));
        if (u == null) return Resp.error(401, "Please sign in again.");
        Dash d = dashes.computeIfAbsent(u.id, k -> new Dash());
        long now = System.currentTimeMillis();
        String action = Json.str(body, "action");
        switch (action) {
            case "push":
                if (!(body.get("state") instanceof Map)) return Resp.error(400, "state must be an object");
                d.state = body.get("state");
                d.stateAt = now;
                if (body.get("route") != null) d.route = body.get("route");
                // fall through: the reply is the same as a ping's
            case "ping": {
                List<Object> cmds = new ArrayList<>(d.cmds);
                d.cmds.clear();
                d.seenAt = now;
                return Resp.json(Json.obj("watching", now < d.watchedUntil, "cmds", cmds));
            }
            case "watch": {
                // The dashboard page asks for the latest state; the phone pushes while someone watches.
                d.watchedUntil = now + WATCH_MS;
                return Resp.json(Json.obj("state", d.state, "route", d.route, "at", d.stateAt,
                        "online", now - d.seenAt < 15_000));
            }
            case "cmd": {
                Map<String, Object> cmd = Json.map(body.get("cmd"));
                if (cmd == null) return Resp.error(400, "cmd must be an object");
                Map<String, Object> queued = new LinkedHashMap<>(cmd);
                queued.put("at", now);
                d.cmds.add(queued);
                return Resp.json(Json.obj("ok", true, "queued", d.cmds.size()));
            }
            default:
                return Resp.error(400, "Unknown action " + action);
        }
    }
}
