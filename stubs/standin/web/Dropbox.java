/*
 * Part of the local web stand-in (see WebStandIn): Dropbox. The sign-in page (www.dropbox.com/oauth2/authorize)
 * hands out a code, /oauth2/token trades it for tokens after the PKCE check (SHA-256 of the verifier against the
 * challenge) and refreshes them, and the /2/ calls the app makes (users/get_current_account, files/list_folder[/
 * continue], files/search_v2, files/get_temporary_link, content files/download and files/upload) work on accounts
 * and files kept in memory. A new account starts with the files listed in dropbox.tsv.
 */
package standin.web;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import standin.web.WebStandIn.Req;
import standin.web.WebStandIn.Resp;

final class Dropbox implements WebStandIn.Handler {
    private static final long CODE_MS = 10 * 60_000L, ACCESS_S = 14400, LINK_MS = 4 * 3600_000L;
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final class Account {
        String id, email, name;
        /** path_lower -> file; folders are kept as entries with null content. */
        final TreeMap<String, Entry> entries = new TreeMap<>();
    }

    private static final class Entry {
        String display, id, rev, modified;
        byte[] content; // null for a folder
    }

    private static final class Grant {
        Account account;
        String clientId, redirect, challenge, method;
        long until;
        boolean offline;
    }

    private final Data data;
    private final Map<String, Account> accounts = new HashMap<>();   // by e-mail
    private final Map<String, Grant> codes = new HashMap<>();
    private final Map<String, Grant> refreshTokens = new HashMap<>();
    private final Map<String, Grant> accessTokens = new HashMap<>();
    private final Map<String, Object[]> cursors = new HashMap<>();   // {account, path, recursive, offset, limit}
    private final Map<String, Object[]> links = new HashMap<>();     // {account, path_lower, until}
    private long nextId = 1;

    Dropbox(Data data) {
        this.data = data;
    }

    @Override
    public synchronized Resp handle(Req req) throws Exception {
        // Unlike the real Dropbox sign-in, no password is asked for. Any e-mail on the consent
        // form is accepted, and a blank one falls back to a fixed address. The first sign-in with
        // an address creates its account in memory, seeded from dropbox.tsv.
        if (req.host.equals("www.dropbox.com") && req.path.equals("/oauth2/authorize")) return authorize(req);
        if (req.host.equals("api.dropboxapi.com") && req.path.equals("/oauth2/token")) return token(req);
        if (req.host.equals("content.dropboxapi.com") && req.path.startsWith("/apitl/1/")) return link(req);
        if (!req.path.startsWith("/2/")) return Resp.error(404, "unknown path " + req.path);
        if (!req.method.equals("POST")) return Resp.text(405, "text/plain", "Use POST");
        String auth = req.headers.getOrDefault("Authorization", "");
        Grant g = auth.startsWith("Bearer ") ? accessTokens.get(auth.substring(7).trim()) : null;
        if (g == null) return apiError(401, "invalid_access_token", "invalid_access_token/");
        if (System.currentTimeMillis() > g.until) return apiError(401, "expired_access_token", "expired_access_token/");
        Account a = g.account;
        String call = req.path.substring(3);
        if (req.host.equals("content.dropboxapi.com")) {
            Map<String, Object> arg = Json.object(req.headers.getOrDefault("Dropbox-API-Arg", ""));
            if (call.equals("files/download")) return download(a, Json.str(arg, "path"));
            if (call.equals("files/upload")) return upload(a, arg, req.body);
            return Resp.error(404, "unknown content call " + call);
        }
        Map<String, Object> body = Json.object(req.text());
        switch (call) {
            case "users/get_current_account": return Resp.json(accountJson(a));
            case "files/list_folder": return listFolder(a, body);
            case "files/list_folder/continue": return listContinue(a, Json.str(body, "cursor"));
            case "files/search_v2": return search(a, body);
            case "files/get_temporary_link": return temporaryLink(a, Json.str(body, "path"));
            default: return apiError(400, "unknown_call", "Unknown API function: " + call);
        }
    }

    private static Resp apiError(int status, String tag, String summary) {
        return Resp.json(status, Json.obj("error_summary", summary, "error", Json.obj(".tag", tag)));
    }

    private static Resp pathError(String what) {
        return Resp.json(409, Json.obj("error_summary", "path/" + what + "/..",
                "error", Json.obj(".tag", "path", "path", Json.obj(".tag", what))));
    }

    private static String random(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    // ---- sign-in ----

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private Resp authorize(Req req) {
        String client = req.param("client_id"), redirect = req.param("redirect_uri"), challenge = req.param("code_challenge");
        String method = req.param("code_challenge_method").isEmpty() ? "plain" : req.param("code_challenge_method");
        String problem = null;
        if (!client.matches("[A-Za-z0-9]{5,}")) problem = "Invalid client_id: \"" + client + "\" is not an app key.";
        else if (!req.param("response_type").equals("code")) problem = "response_type must be code.";
        else if (!method.equals("S256") && !method.equals("plain")) problem = "Unknown code_challenge_method " + method + ".";
        else if (!challenge.isEmpty() && (challenge.length() < 43 || challenge.length() > 128)) problem = "Bad code_challenge.";
        if (problem != null) {
            return Resp.text(400, "text/html; charset=utf-8", "<html><body><h1>Error (400)</h1><p>" + html(problem) + "</p></body></html>");
        }
        String email = req.param("email").trim().isEmpty() ? "driver@example.com" : req.param("email").trim().toLowerCase(Locale.ROOT);
        if (!req.param("allow").equals("1")) {
            // The consent page: the same query again, with the account and allow=1.
            StringBuilder form = new StringBuilder("<html><body><h1>Dropbox (web stand-in)</h1><form method=\"get\">");
            for (Map.Entry<String, String> p : req.params.entrySet()) {
                if (p.getKey().equals("email") || p.getKey().equals("allow")) continue;
                form.append("<input type=\"hidden\" name=\"").append(html(p.getKey())).append("\" value=\"")
                        .append(html(p.getValue())).append("\">");
            }
            form.append("<p>App ").append(html(client)).append(" asks to read and write your files.</p>")
                    .append("<p>Account e-mail: <input name=\"email\" value=\"").append(html(email)).append("\"></p>")
                    .append("<button name=\"allow\" value=\"1\">Allow</button></form></body></html>");
            return Resp.text(200, "text/html; charset=utf-8", form.toString());
        }
        Grant g = new Grant();
        g.account = account(email);
        g.clientId = client;
        g.redirect = redirect;
        g.challenge = challenge;
        g.method = method;
        g.offline = req.param("token_access_type").equals("offline");
        g.until = System.currentTimeMillis() + CODE_MS;
        String code = random(32);
        codes.put(code, g);
        WebStandIn.log("Dropbox sign-in code for " + email + ": " + code);
        String page = "<html><body><h1>Dropbox (web stand-in)</h1><p>Signed in as " + html(email)
                + ". Your code:</p><p><code id=\"code\">" + code + "</code></p>";
        if (redirect.isEmpty()) return Resp.text(200, "text/html; charset=utf-8", page + "</body></html>");
        String to = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code
                + (req.param("state").isEmpty() ? "" : "&state=" + java.net.URLEncoder.encode(req.param("state"), StandardCharsets.UTF_8));
        Resp r = Resp.text(302, "text/html; charset=utf-8", page + "<p><a href=\"" + html(to) + "\">Back to the app</a></p></body></html>");
        r.headers.put("Location", to);
        return r;
    }

    private Account account(String email) {
        Account a = accounts.get(email);
        if (a != null) return a;
        a = new Account();
        a.id = "dbid:AA" + random(12);
        a.email = email;
        String local = email.substring(0, Math.max(1, email.indexOf('@') < 0 ? email.length() : email.indexOf('@')));
        a.name = Character.toUpperCase(local.charAt(0)) + local.substring(1);
        for (Map.Entry<String, String> f : data.dropboxSeed.entrySet()) {
            String spec = f.getValue();
            byte[] content = spec.startsWith("text:") ? spec.substring(5).concat("\n").getBytes(StandardCharsets.UTF_8)
                    : Media.toneWav(spec.split(":")[1], Integer.parseInt(spec.split(":")[2]));
            put(a, f.getKey(), content);
        }
        accounts.put(email, a);
        return a;
    }

    private Resp token(Req req) throws Exception {
        Map<String, String> f = req.form();
        String grant = f.getOrDefault("grant_type", "");
        if (grant.equals("authorization_code")) {
            Grant g = codes.remove(f.getOrDefault("code", ""));
            if (g == null || System.currentTimeMillis() > g.until) return oauthError("invalid_grant", "code doesn't exist or has expired");
            if (!g.clientId.equals(f.getOrDefault("client_id", ""))) return oauthError("invalid_client", "client_id does not match the code");
            if (!g.redirect.isEmpty() && !g.redirect.equals(f.getOrDefault("redirect_uri", ""))) {
                return oauthError("invalid_grant", "redirect_uri mismatch");
            }
            String verifier = f.getOrDefault("code_verifier", "");
            if (!g.challenge.isEmpty()) {
                String expected = g.method.equals("S256") ? Base64.getUrlEncoder().withoutPadding().encodeToString(
                        MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII))) : verifier;
                if (verifier.isEmpty() || !expected.equals(g.challenge)) return oauthError("invalid_grant", "invalid code verifier");
            }
            Map<String, Object> out = Json.obj("access_token", issueAccess(g), "token_type", "bearer", "expires_in", ACCESS_S);
            if (g.offline) {
                String refresh = random(40);
                refreshTokens.put(refresh, g);
                out.put("refresh_token", refresh);
            }
            // The scope string is fixed whatever the app asked for, whereas Dropbox reports the
            // scopes actually granted.
            out.put("scope", "account_info.read files.content.read files.content.write files.metadata.read");
            // The uid is derived from the hash of the account id rather than being a stored
            // Dropbox user number.
            out.put("uid", String.valueOf(Math.abs(g.account.id.hashCode())));
            out.put("account_id", g.account.id);
            return Resp.json(out);
        }
        if (grant.equals("refresh_token")) {
            Grant g = refreshTokens.get(f.getOrDefault("refresh_token", ""));
            if (g == null) return oauthError("invalid_grant", "refresh token is malformed or revoked");
            if (!g.clientId.equals(f.getOrDefault("client_id", ""))) return oauthError("invalid_client", "client_id does not match the token");
            return Resp.json(Json.obj("access_token", issueAccess(g), "token_type", "bearer", "expires_in", ACCESS_S));
        }
        return oauthError("unsupported_grant_type", "grant_type must be authorization_code or refresh_token");
    }

    private String issueAccess(Grant g) {
        Grant access = new Grant();
        access.account = g.account;
        access.clientId = g.clientId;
        access.until = System.currentTimeMillis() + ACCESS_S * 1000;
        String token = "sl." + random(48);
        accessTokens.put(token, access);
        return token;
    }

    private static Resp oauthError(String error, String description) {
        return Resp.json(400, Json.obj("error", error, "error_description", description));
    }

    private static Map<String, Object> accountJson(Account a) {
        // Unlike a real account, country is always "IN", locale "en" and account_type basic. The
        // surname is empty and every name field carries the name built from the e-mail's local
        // part.
        return Json.obj(
                "account_id", a.id,
                "name", Json.obj("given_name", a.name, "surname", "", "familiar_name", a.name,
                        "display_name", a.name, "abbreviated_name", a.name.substring(0, 1)),
                "email", a.email,
                "email_verified", true,
                "disabled", false,
                "country", "IN",
                "locale", "en",
                "is_paired", false,
                "account_type", Json.obj(".tag", "basic"));
    }

    // ---- files ----

    /** "" is the root; else a path starting with '/', without a trailing one. */
    private static String norm(String path) {
        if (path == null || path.isEmpty() || path.equals("/")) return "";
        if (!path.startsWith("/")) throw new IllegalArgumentException("path must start with '/': " + path);
        return path.replaceAll("/+$", "");
    }

    private void put(Account a, String path, byte[] content) {
        String display = norm(path);
        // Parent folders come into being with the file.
        for (int k = display.indexOf('/', 1); k > 0; k = display.indexOf('/', k + 1)) {
            String folder = display.substring(0, k);
            a.entries.computeIfAbsent(folder.toLowerCase(Locale.ROOT), x -> {
                Entry e = new Entry();
                e.display = folder;
                e.id = "id:" + (nextId++);
                return e;
            });
        }
        Entry old = a.entries.get(display.toLowerCase(Locale.ROOT));
        Entry e = new Entry();
        e.display = old != null ? old.display : display;
        e.id = old != null ? old.id : "id:" + (nextId++);
        e.rev = Long.toHexString(nextId++ * 7919 + 0x5a000000L);
        // Upload takes no client_modified from the argument as Dropbox does, so client_modified
        // and server_modified are always the same upload time, truncated to whole seconds.
        e.modified = Instant.ofEpochSecond(System.currentTimeMillis() / 1000).toString();
        e.content = content;
        a.entries.put(display.toLowerCase(Locale.ROOT), e);
    }

    private static Map<String, Object> meta(String lower, Entry e) {
        String name = e.display.substring(e.display.lastIndexOf('/') + 1);
        if (e.content == null) {
            return Json.obj(".tag", "folder", "name", name, "path_lower", lower, "path_display", e.display, "id", e.id);
        }
        return Json.obj(".tag", "file", "name", name, "path_lower", lower, "path_display", e.display, "id", e.id,
                "client_modified", e.modified, "server_modified", e.modified, "rev", e.rev,
                "size", (long) e.content.length, "is_downloadable", true);
    }

    private static List<String> children(Account a, String folder, boolean recursive) {
        List<String> out = new ArrayList<>();
        String prefix = folder.toLowerCase(Locale.ROOT) + "/";
        List<String> files = new ArrayList<>();
        for (Map.Entry<String, Entry> e : a.entries.entrySet()) {
            String k = e.getKey();
            if (!k.startsWith(prefix)) continue;
            if (!recursive && k.indexOf('/', prefix.length()) >= 0) continue;
            (e.getValue().content == null ? out : files).add(k);
        }
        out.addAll(files); // folders first, then files, each by name
        return out;
    }

    private Resp listFolder(Account a, Map<String, Object> body) {
        String path = norm(Json.str(body, "path"));
        if (!path.isEmpty()) {
            Entry e = a.entries.get(path.toLowerCase(Locale.ROOT));
            if (e == null) return pathError("not_found");
            if (e.content != null) return pathError("not_folder");
        }
        long limit = Math.max(1, Math.min(2000, Json.num(body, "limit", 2000)));
        String cursor = "AA" + random(24);
        cursors.put(cursor, new Object[]{a, path, Boolean.TRUE.equals(body.get("recursive")), 0, (int) limit});
        return listContinue(a, cursor);
    }

    private Resp listContinue(Account a, String cursor) {
        Object[] c = cursors.get(cursor);
        if (c == null || c[0] != a) return Resp.json(409, Json.obj("error_summary", "reset/..", "error", Json.obj(".tag", "reset")));
        // Unlike Dropbox, the cursor does not report changes made since the listing. Each continue
        // call rebuilds the current listing and returns the entries past the stored offset. Once
        // the offset reaches the end, later calls give an empty page unless files have been added,
        // and deletions are never reported.
        List<String> all = children(a, (String) c[1], (Boolean) c[2]);
        int from = (Integer) c[3], to = Math.min(all.size(), from + (Integer) c[4]);
        List<Object> entries = new ArrayList<>();
        for (String k : all.subList(Math.min(from, all.size()), to)) entries.add(meta(k, a.entries.get(k)));
        c[3] = to;
        return Resp.json(Json.obj("entries", entries, "cursor", cursor, "has_more", to < all.size()));
    }

    private Resp search(Account a, Map<String, Object> body) {
        String query = Json.str(body, "query").toLowerCase(Locale.ROOT).trim();
        Map<String, Object> options = Json.map(body.get("options"));
        if (options == null) options = Json.obj();
        String path = norm(Json.str(options, "path"));
        long max = Math.max(1, Math.min(1000, Json.num(options, "max_results", 100)));
        List<Object> matches = new ArrayList<>();
        if (query.isEmpty()) return apiError(400, "invalid_argument", "query is empty");
        for (String k : children(a, path, true)) {
            Entry e = a.entries.get(k);
            String name = k.substring(k.lastIndexOf('/') + 1);
            boolean all = true;
            // Search only matches file and folder names: every whitespace-separated query word
            // must be a substring of the lowercased last path segment. Real search_v2 also matches
            // file contents and near spellings.
            for (String w : query.split("\\s+")) all &= name.contains(w);
            if (!all) continue;
            if (matches.size() >= max) break;
            matches.add(Json.obj("match_type", Json.obj(".tag", "filename"),
                    "metadata", Json.obj(".tag", "metadata", "metadata", meta(k, e))));
        }
        // has_more is always false and no cursor is returned, so results beyond max_results are
        // simply dropped. Dropbox would instead let the app page through them.
        return Resp.json(Json.obj("matches", matches, "has_more", false));
    }

    private Resp temporaryLink(Account a, String path) {
        String k = norm(path).toLowerCase(Locale.ROOT);
        Entry e = a.entries.get(k);
        if (e == null) return pathError("not_found");
        if (e.content == null) return pathError("not_file");
        String id = random(24);
        links.put(id, new Object[]{a, k, System.currentTimeMillis() + LINK_MS});
        return Resp.json(Json.obj("metadata", meta(k, e), "link", "https://content.dropboxapi.com/apitl/1/" + id));
    }

    private Resp link(Req req) {
        Object[] l = links.get(req.path.substring("/apitl/1/".length()));
        if (l == null || System.currentTimeMillis() > (Long) l[2]) return Resp.text(410, "text/plain", "This link has expired.\n");
        Entry e = ((Account) l[0]).entries.get((String) l[1]);
        if (e == null || e.content == null) return Resp.text(404, "text/plain", "Not found\n");
        return Resp.bytes(Media.typeOf(e.display), e.content);
    }

    private Resp download(Account a, String path) {
        String k = norm(path).toLowerCase(Locale.ROOT);
        Entry e = a.entries.get(k);
        if (e == null) return pathError("not_found");
        if (e.content == null) return pathError("not_file");
        Resp r = Resp.bytes("application/octet-stream", e.content);
        r.headers.put("Dropbox-API-Result", ascii(Json.write(meta(k, e))));
        return r;
    }

    private Resp upload(Account a, Map<String, Object> arg, byte[] content) {
        String path = norm(Json.str(arg, "path"));
        if (path.isEmpty()) return apiError(400, "invalid_argument", "path is required");
        Object mode = arg.get("mode");
        String tag = mode instanceof Map ? Json.str(Json.map(mode), ".tag") : mode == null ? "add" : String.valueOf(mode);
        String k = path.toLowerCase(Locale.ROOT);
        Entry old = a.entries.get(k);
        if (old != null && old.content == null) return uploadConflict("folder");
        if (old != null && tag.equals("add") && !java.util.Arrays.equals(old.content, content)) {
            if (!Boolean.TRUE.equals(arg.get("autorename"))) return uploadConflict("file");
            String base = path.contains(".") ? path.substring(0, path.lastIndexOf('.')) : path;
            String ext = path.contains(".") ? path.substring(path.lastIndexOf('.')) : "";
            int n = 1;
            do {
                path = base + " (" + n++ + ")" + ext;
            } while (a.entries.containsKey(path.toLowerCase(Locale.ROOT)));
            k = path.toLowerCase(Locale.ROOT);
        }
        if (old != null && tag.equals("update") && !Json.str(Json.map(mode), "update").equals(old.rev)) return uploadConflict("file");
        put(a, path, content);
        return Resp.json(meta(k, a.entries.get(k)));
    }

    private static Resp uploadConflict(String what) {
        return Resp.json(409, Json.obj("error_summary", "path/conflict/" + what + "/..",
                "error", Json.obj(".tag", "path", "reason", Json.obj(".tag", "conflict", "conflict", Json.obj(".tag", what)))));
    }

    private static String ascii(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) b.append(c < 0x7f ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        return b.toString();
    }
}
