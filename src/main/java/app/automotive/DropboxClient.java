/*
 * Talks to the Dropbox HTTP API for the music browser. buildAuthUrl starts an OAuth2 PKCE sign-in,
 * and every later request goes through callApi, which refreshes the access token from the stored
 * refresh token before it posts JSON. listFolder and searchFiles turn API responses into
 * Dropbox.Entry lists that hold only folders and audio files. getTemporaryLink caches a playable
 * link for each path. All lasting state sits in the private "dropbox" SharedPreferences under
 * appkey, verifier, refresh, access and expires, and callApi throws IllegalStateException until
 * "refresh" has been stored, so sign-in must finish before any listing, search or link call.
 */
package app.automotive;

import app.ui.NetworkClient;
import com.obtevan.myandroidauto.music.Dropbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DropboxClient {

    /** Extensions treated as browsable audio files. */
    public static final Set AUDIO_EXTENSIONS = SetsKt.setOf(new String[]{
        "mp3", "m4a", "aac", "ogg", "oga", "opus", "wav", "flac", "wma", "mp4", "3gp",
    });

    /**
     * Holds the app key, the PKCE verifier, the refresh token, the access token and that token's
     * expiry in epoch milliseconds, under the keys used below.
     */
    public final SharedPreferences prefs;
    public final File dropboxDir;
    /**
     * Maps a lowercase Dropbox path to a pair of temporary link and expiry time. Only
     * getTemporaryLink touches it, under its lock, and stale entries are overwritten rather than
     * removed.
     */
    public final HashMap linkCache;

    public DropboxClient(Context context) {
        prefs = context.getSharedPreferences("dropbox", Context.MODE_PRIVATE);
        dropboxDir = new File(context.getFilesDir(), "dropbox");
        linkCache = new HashMap<>();
    }

    /**
     * Never returns null: a stored key is used only when it is non-null and not blank, and
     * otherwise the built-in constant string is returned.
     */
    public final String getAppKey() {
        String key = null;
        String stored = prefs.getString("appkey", null);
        if (stored != null && !StringsKt.isBlank(stored)) {
            key = stored;
        }
        if (key == null) {
            return "YOUR_DROPBOX_APP_KEY";
        }
        return key;
    }

    // ---- Auth (OAuth2 with PKCE) ----

    public final String buildAuthUrl() throws UnsupportedEncodingException, NoSuchAlgorithmException {
        // 48 random bytes give a 64-character base64url verifier (48 × 4 / 3), which is inside the
        // 43 to 128 characters that PKCE allows.
        byte[] verifierBytes = new byte[48];
        new SecureRandom().nextBytes(verifierBytes);
        String verifier = Base64.encodeToString(
            verifierBytes,
            Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE
        );
        // Each call replaces the saved verifier, so only the URL from the most recent call pairs
        // with the stored value.
        prefs.edit().putString("verifier", verifier).apply();
        // The challenge is the SHA-256 of the verifier's UTF-8 bytes. The 32-byte digest encodes
        // to 43 characters without padding, which matches the S256 method named in the URL.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] verifierUtf8 = verifier.getBytes(StandardCharsets.UTF_8);
        String challenge = Base64.encodeToString(
            digest.digest(verifierUtf8),
            Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE
        );
        // token_access_type=offline asks for a refresh token, which callApi needs. The app key is
        // inserted without URL encoding.
        return "https://www.dropbox.com/oauth2/authorize" +
            "?client_id=" + getAppKey() + "&response_type=code&redirect_uri="
            + URLEncoder.encode("mycarconnect://dropbox", "UTF-8") +
            "&code_challenge=" + challenge + "&code_challenge_method=S256&token_access_type=offline";
    }

    // ---- Connected client ----

    public final String callApi(String endpoint, JSONObject body) throws IOException, JSONException {
        String url = "https://api.dropboxapi.com/2/".concat(endpoint);
        String payload;
        // A null body is sent as the JSON literal null.
        if (body == null || (payload = body.toString()) == null) {
            payload = "null";
        }
        // A missing refresh token means sign-in never finished, so the method throws and nothing
        // is sent.
        String refresh = prefs.getString("refresh", null);
        if (refresh == null) {
            throw new IllegalStateException("Not signed in to Dropbox");
        }
        String access = prefs.getString("access", null);
        // Refresh the access token when missing or expired; the stored expiry is a minute early.
        if (access == null || System.currentTimeMillis() >= prefs.getLong("expires", 0L)) {
            Pair[] params = new Pair[3];
            params[0] = new Pair("grant_type", "refresh_token");
            params[1] = new Pair("refresh_token", refresh);
            String appKey = getAppKey();
            params[2] = new Pair("client_id", appKey);
            String resp = NetworkClient.requestDropboxToken(MapsKt.mapOf(params));
            JSONObject json = new JSONObject(resp);
            access = json.getString("access_token");
            SharedPreferences.Editor editor = prefs.edit().putString("access", access);
            long now = System.currentTimeMillis();
            // Expiry example: with expires_in 14400 (also the default when the field is absent) at
            // time T, the stored value is T + 14,400,000 − 60,000 = T + 14,340,000 ms. apply()
            // writes to disk asynchronously, but the in-memory preferences see the new token at
            // once.
            editor.putLong("expires", json.optLong("expires_in", 14400L) * 1000 + now - 60000).apply();
        }
        String authorization = "Bearer ".concat(access);
        // Every request posts the JSON payload with a Bearer header built from the current or
        // just-refreshed access token.
        return NetworkClient.postForm(url, payload, "application/json", MapsKt.mapOf(new Pair("Authorization", authorization)));
    }

    public final List<Dropbox.Entry> listFolder(String path) {
        try {
            ArrayList entries = new ArrayList<>();
            // Asks for up to 2000 entries per page. Later pages come from the continue endpoint,
            // using the cursor from the previous response.
            String resp = callApi("files/list_folder", new JSONObject().put("path", path).put("limit", 2000));
            JSONObject json = new JSONObject(resp);
            while (true) {
                // A response without an entries array ends the loop even if has_more is true.
                JSONArray arr = json.optJSONArray("entries");
                if (arr == null) {
                    break;
                }
                int length = arr.length();
                for (int i = 0; i < length; i++) {
                    JSONObject o = arr.getJSONObject(i);
                    boolean isFolder = Intrinsics.areEqual(o.optString(".tag"), "folder");
                    String name = o.optString("name");
                    // Folders are always kept. Files are kept only when their lowercased extension
                    // is in AUDIO_EXTENSIONS.
                    if (!isFolder) {
                        String ext = StringsKt.substringAfterLast(name, '.', "").toLowerCase(Locale.ROOT);
                        if (!AUDIO_EXTENSIONS.contains(ext)) {
                            continue;
                        }
                    }
                    entries.add(new Dropbox.Entry(name, o.optString("path_lower"), isFolder));
                }
                // Paging stops once has_more is false or absent.
                if (!json.optBoolean("has_more")) {
                    break;
                }
                resp = callApi(
                    "files/list_folder/continue",
                    new JSONObject().put("cursor", json.getString("cursor"))
                );
                json = new JSONObject(resp);
            }
            // The collected entries are ordered by FOLDERS_FIRST, then NAME.
            Function1[] sortKeys = {e -> !((Dropbox.Entry) e).isDir(), e -> ((Dropbox.Entry) e).getName().toLowerCase(Locale.ROOT)};
            return CollectionsKt.sortedWith(entries, ComparisonsKt.compareBy(sortKeys));
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public final List searchFiles(String query, String rootPath) throws IOException, JSONException {
        // Asks for up to 50 results, active files only, matched on file names rather than
        // contents.
        JSONObject options = new JSONObject().put("max_results", 50).put("file_status", "active")
            .put("filename_only", true);
        // A zero-length rootPath leaves the path option out of the request.
        if (rootPath.length() > 0) {
            options.put("path", rootPath);
        }
        String resp = callApi(
            "files/search_v2",
            new JSONObject().put("query", query).put("options", options)
        );
        JSONArray matches = new JSONObject(resp).optJSONArray("matches");
        // When the response has no matches array, the method returns an empty list instead of
        // building a new list.
        if (matches == null) {
            return CollectionsKt.emptyList();
        }
        ArrayList entries = new ArrayList<>();
        int length = matches.length();
        for (int i = 0; i < length; i++) {
            // Each match keeps its file data one level deeper, under metadata.metadata. Matches
            // missing either level are skipped.
            JSONObject match = matches.getJSONObject(i).optJSONObject("metadata");
            JSONObject metadata = match != null ? match.optJSONObject("metadata") : null;
            Dropbox.Entry entry = null;
            // Only entries tagged file whose lowercased extension is in AUDIO_EXTENSIONS are kept,
            // so folders never appear in search results.
            if (metadata != null && Intrinsics.areEqual(metadata.optString(".tag"), "file")) {
                String name = metadata.optString("name");
                String ext = StringsKt.substringAfterLast(name, '.', "").toLowerCase(Locale.ROOT);
                if (AUDIO_EXTENSIONS.contains(ext)) {
                    entry = new Dropbox.Entry(name, metadata.optString("path_lower"), false);
                }
            }
            if (entry != null) {
                entries.add(entry);
            }
        }
        // Sorted by lowercase name only, not with the sort keys that listFolder uses.
        return CollectionsKt.sortedWith(entries, Comparator.comparing((Dropbox.Entry e) -> e.getName().toLowerCase(Locale.ROOT)));
    }

    /** Returns a temporary link for a file; links are cached for three hours. */
    public final synchronized String getTemporaryLink(String pathLower) throws IOException, JSONException {
        // synchronized guards linkCache, which is a plain HashMap. The lock is also held during
        // the network fetch, so concurrent callers wait for it.
        Pair cached = (Pair) linkCache.get(pathLower);
        if (cached != null) {
            String cachedLink = (String) cached.getFirst();
            long expiresAt = ((Number) cached.getSecond()).longValue();
            // A cached link is reused only while the current time is strictly before its expiry.
            // Otherwise a fresh link is fetched and replaces the entry.
            if (System.currentTimeMillis() < expiresAt) {
                return cachedLink;
            }
        }
        String resp = callApi("files/get_temporary_link", new JSONObject().put("path", pathLower));
        String link = new JSONObject(resp).getString("link");
        // The expiry is 3 × 3,600,000 = 10,800,000 ms after the fetch time.
        Long expiresAt = System.currentTimeMillis() + 3 * 3600_000L;
        linkCache.put(pathLower, new Pair(link, expiresAt));
        return link;
    }

    /** Local file for a Dropbox path, inside the app's dropbox folder. */
    public final File getLocalFile(String pathLower) {
        // Only builds the File object under dropboxDir; nothing is created or checked on disk.
        return new File(dropboxDir, StringsKt.trimStart(pathLower, new char[]{'/'}));
    }

    /** Rethrows a checked exception without declaring it. */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original throwable propagates unchanged. The
        // RuntimeException return type exists only so callers can write throw.
        throw (T) thrown;
    }
}
