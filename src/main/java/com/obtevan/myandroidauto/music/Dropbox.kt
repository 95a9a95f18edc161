/*
 * Connects the app to a Dropbox account and keeps all sign-in state in a private SharedPreferences
 * file. Sign-in takes two calls in order: signInUrl stores a PKCE verifier, and finishSignIn later
 * uses it to obtain refresh and access tokens. Each authorised request asks accessToken for a
 * bearer token, which is refreshed once its stored expiry has passed. Browsing and search return
 * Entry values limited to folders and audio files. temporaryLink caches streaming URLs in memory,
 * and keepFolder copies a folder's audio files under the app's files directory for offline play.
 */
package com.obtevan.myandroidauto.music

import android.content.Context
import android.net.Uri
import android.util.Base64
import com.obtevan.myandroidauto.Http
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import org.json.JSONObject

/**
 * Dropbox as a file source: sign-in (OAuth with PKCE, so no app secret is needed), folder
 * browsing, search, streaming via short-lived temporary links, and per-folder "keep on
 * device" downloads so folders can play offline.
 */
class Dropbox(context: Context) {

    /**
     * path holds Dropbox's path_lower, the lower-cased form, so it is used as a lookup key and for
     * local file names rather than for display.
     */
    data class Entry(val name: String, val path: String, val isDir: Boolean)

    private val prefs = context.getSharedPreferences("dropbox", Context.MODE_PRIVATE)
    /**
     * Root of the offline copies; localFile mirrors Dropbox paths beneath it.
     */
    private val keepDir = File(context.filesDir, "dropbox")

    // path -> (temporary link, expiry millis)
    private val links = HashMap<String, Pair<String, Long>>()

    /** App key for OAuth; falls back to the built-in key when none is saved. */
    var appKey: String
        get() {
            val saved = prefs.getString("appkey", null)
            return if (saved.isNullOrBlank()) DEFAULT_APP_KEY else saved
        }
        set(value) = prefs.edit().putString("appkey", value.trim()).apply()

    val isConfigured get() = appKey.isNotBlank()
    /**
     * Only the refresh token's presence counts, because access tokens are fetched again from it on
     * demand.
     */
    val isSignedIn get() = prefs.contains("refresh")
    val accountName get() = prefs.getString("account", null)

    /** Where browsing starts; empty means Dropbox's root. */
    var homePath: String
        get() = prefs.getString("home", "") ?: ""
        set(value) = prefs.edit().putString("home", value).apply()

    /** This device's sign-in as JSON, for pushing to the laptop console. */
    fun laptopSignIn(): JSONObject? {
        val refresh = prefs.getString("refresh", null) ?: return null
        return JSONObject()
            .put("appKey", appKey)
            .put("refresh", refresh)
            .put("home", homePath)
            .put("account", accountName ?: "")
    }

    /** Step 1 of sign-in: the URL that opens Dropbox's consent page. */
    fun signInUrl(): String {
        // 48 random bytes encode to a 64-character base64url verifier with no padding. It is kept
        // in prefs because finishSignIn has to send the same value back.
        val raw = ByteArray(48).also { SecureRandom().nextBytes(it) }
        val verifier = Base64.encodeToString(raw, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        prefs.edit().putString("verifier", verifier).apply()
        // The S256 challenge is base64url(SHA-256(verifier)), a 32-byte digest that becomes 43
        // characters. Dropbox checks it against the verifier sent at token exchange.
        val challenge = Base64.encodeToString(
            MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()),
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
        )
        return "https://www.dropbox.com/oauth2/authorize" +
                "?client_id=$appKey&response_type=code" +
                "&redirect_uri=" + URLEncoder.encode(REDIRECT, "UTF-8") +
                "&code_challenge=$challenge&code_challenge_method=S256" +
                "&token_access_type=offline"
    }

    /** Step 2: trade the code delivered to our redirect for tokens. */
    fun finishSignIn(code: String) {
        // Fails unless signInUrl ran first; the verifier is removed once the exchange succeeds, so
        // each sign-in URL is good for a single exchange.
        val verifier = prefs.getString("verifier", null)
            ?: throw IllegalStateException("Sign-in was not started")
        val body = Http.postForm(
            "https://api.dropboxapi.com/oauth2/token",
            mapOf(
                "code" to code,
                "grant_type" to "authorization_code",
                "client_id" to appKey,
                "redirect_uri" to REDIRECT,
                "code_verifier" to verifier
            )
        )
        val json = JSONObject(body)
        // The expiry is set one minute early: with the default expires_in of 14400 s it lands
        // 14,340,000 ms from now, so a token is never used right at its limit.
        prefs.edit()
            .putString("refresh", json.getString("refresh_token"))
            .putString("access", json.getString("access_token"))
            .putLong("expires", System.currentTimeMillis() + json.optLong("expires_in", 14400) * 1000 - 60_000)
            .remove("verifier")
            .apply()
        // Cache the account name for the settings screen; not critical.
        try {
            // api calls accessToken, which now finds the fresh access token just saved, so no
            // refresh request is made here.
            val account = JSONObject(api("users/get_current_account", null))
            prefs.edit().putString("account", account.optJSONObject("name")?.optString("display_name")
                ?: account.optString("email")).apply()
        } catch (e: Exception) {
        }
    }

    fun signOut() {
        val keepHome = homePath
        val keepKey = prefs.getString("appkey", null)
        // clear drops tokens, the verifier and the cached account name, then restores the home
        // folder and app key. Putting a null key removes that entry, so an unset key stays unset.
        prefs.edit().clear().putString("home", keepHome).putString("appkey", keepKey).apply()
        // Kept files are left in place.
    }

    private fun accessToken(): String {
        val refresh = prefs.getString("refresh", null)
            ?: throw IllegalStateException("Not signed in to Dropbox")
        val existing = prefs.getString("access", null)
        // A stored token is reused only while the current time is before the saved expiry; a
        // missing expiry reads as 0 and forces a refresh.
        if (existing != null && System.currentTimeMillis() < prefs.getLong("expires", 0)) return existing
        val body = Http.postForm(
            "https://api.dropboxapi.com/oauth2/token",
            mapOf("grant_type" to "refresh_token", "refresh_token" to refresh, "client_id" to appKey)
        )
        val json = JSONObject(body)
        val token = json.getString("access_token")
        prefs.edit()
            .putString("access", token)
            .putLong("expires", System.currentTimeMillis() + json.optLong("expires_in", 14400) * 1000 - 60_000)
            .apply()
        return token
    }

    /**
     * Endpoints that take no arguments are sent the JSON text null as their body.
     */
    private fun api(endpoint: String, body: JSONObject?): String =
        Http.post(
            "https://api.dropboxapi.com/2/$endpoint",
            body?.toString() ?: "null",
            "application/json",
            mapOf("Authorization" to "Bearer ${accessToken()}")
        )

    /** JSON for an HTTP header: characters from 0x7F upwards become \uXXXX escapes. */
    private fun asciiHeader(json: String): String {
        val sb = StringBuilder()
        for (c in json) {
            if (c.code < 0x7F) sb.append(c) else sb.append(String.format(Locale.ROOT, "\\u%04x", c.code))
        }
        return sb.toString()
    }

    // --- Browsing -----------------------------------------------------------

    /**
     * Lists a folder: subfolders first (alphabetical), then audio files. Paginates fully,
     * requesting pages of up to 2000 entries.
     */
    fun list(path: String): List<Entry> {
        val result = mutableListOf<Entry>()
        // The first page comes from list_folder; later pages come from list_folder/continue using
        // the cursor of the previous page.
        var body = api("files/list_folder", JSONObject().put("path", path).put("limit", 2000))
        while (true) {
            val json = JSONObject(body)
            // A response without an entries array ends the listing with whatever has been
            // collected so far.
            val entries = json.optJSONArray("entries") ?: break
            for (i in 0 until entries.length()) {
                val e = entries.getJSONObject(i)
                val isDir = e.optString(".tag") == "folder"
                val name = e.optString("name")
                // Folders are always kept. Files are kept only when the text after their last dot,
                // lower-cased, is a known audio extension, so "Track.MP3" passes and a name with
                // no dot gives an empty extension and is skipped.
                if (isDir || name.substringAfterLast('.', "").lowercase(Locale.ROOT) in audioExtensions) {
                    result += Entry(name, e.optString("path_lower"), isDir)
                }
            }
            if (!json.optBoolean("has_more")) break
            body = api(
                "files/list_folder/continue",
                JSONObject().put("cursor", json.getString("cursor"))
            )
        }
        // Sorting on !isDir puts false (folders) before true (files); within each group, names are
        // compared ignoring case.
        return result.sortedWith(compareBy({ !it.isDir }, { it.name.lowercase(Locale.ROOT) }))
    }

    /** Filename search. [path] empty means the whole account. */
    fun search(query: String, path: String): List<Entry> {
        val options = JSONObject()
            .put("max_results", 50)
            .put("file_status", "active")
            .put("filename_only", true)
        if (path.isNotEmpty()) options.put("path", path)
        val body = api(
            "files/search_v2",
            JSONObject().put("query", query).put("options", options)
        )
        val matches = JSONObject(body).optJSONArray("matches") ?: return emptyList()
        val result = mutableListOf<Entry>()
        for (i in 0 until matches.length()) {
            // search_v2 nests each file's details as matches[i].metadata.metadata. Matches missing
            // either level are skipped.
            val meta = matches.getJSONObject(i).optJSONObject("metadata")?.optJSONObject("metadata")
                ?: continue
            // Folder matches are dropped, so the results hold audio files only, at most 50 of
            // them.
            if (meta.optString(".tag") != "file") continue
            val name = meta.optString("name")
            if (name.substringAfterLast('.', "").lowercase(Locale.ROOT) in audioExtensions) {
                result += Entry(name, meta.optString("path_lower"), false)
            }
        }
        return result.sortedBy { it.name.lowercase(Locale.ROOT) }
    }

    // --- Playback links -----------------------------------------------------

    @Synchronized
    fun temporaryLink(path: String): String {
        // Synchronized guards the shared HashMap. A cached link is returned while its expiry is
        // still in the future.
        links[path]?.let { (link, expiry) -> if (System.currentTimeMillis() < expiry) return link }
        val json = JSONObject(api("files/get_temporary_link", JSONObject().put("path", path)))
        val link = json.getString("link")
        // 3 * 3600 * 1000 = 10,800,000 ms.
        links[path] = link to (System.currentTimeMillis() + 3 * 3600 * 1000) // cached for 3h
        return link
    }

    // --- Offline "keep on device" -------------------------------------------

    fun localFile(path: String): File = File(keepDir, path.trimStart('/'))

    /**
     * A zero-length file does not count as kept, so an empty copy is fetched again.
     */
    fun isKept(path: String): Boolean = localFile(path).let { it.exists() && it.length() > 0 }

    /**
     * Downloads every not-yet-kept audio file directly inside [path] (flat – subfolders are
     * their own keep targets). Returns how many files were downloaded.
     */
    fun keepFolder(path: String): Int {
        var count = 0
        for (entry in list(path)) {
            // Subfolders are skipped and already-kept files are not downloaded again, so repeated
            // calls fetch only what is missing.
            if (entry.isDir || isKept(entry.path)) continue
            val target = localFile(entry.path)
            target.parentFile?.mkdirs()
            // Writing to a .part file and renaming only after a full copy means an interrupted
            // download never looks kept to isKept.
            val tmp = File(target.path + ".part")
            val conn = (URL(temporaryLink(entry.path)).openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000
                readTimeout = 60_000
            }
            try {
                // A non-2xx status throws, which stops the whole loop; files finished before that
                // stay kept.
                if (conn.responseCode !in 200..299) throw IOException("HTTP ${conn.responseCode}")
                conn.inputStream.use { input -> tmp.outputStream().use { input.copyTo(it) } }
                if (tmp.renameTo(target)) count++ else tmp.delete()
            } finally {
                conn.disconnect()
            }
        }
        return count
    }

    fun unkeepFolder(path: String) {
        // Only plain files directly in the folder are deleted; subfolders and their kept files
        // stay.
        localFile(path).listFiles()?.forEach { if (it.isFile) it.delete() }
    }

    /**
     * Leftover .part files are not counted; a folder that does not exist gives 0.
     */
    fun keptCount(path: String): Int =
        localFile(path).listFiles()?.count { it.isFile && !it.name.endsWith(".part") } ?: 0

    // --- Plain text file I/O -------------------------------------------------

    /** Reads a small text file from the signed-in account, or null if it does not exist. */
    fun downloadText(path: String): String? {
        // The content endpoint takes its arguments in the Dropbox-API-Arg header and sends the
        // file as the response body.
        return try {
            Http.post(
                "https://content.dropboxapi.com/2/files/download",
                "", "text/plain; charset=utf-8",
                mapOf(
                    "Authorization" to "Bearer ${accessToken()}",
                    "Dropbox-API-Arg" to asciiHeader(JSONObject().put("path", path).toString())
                )
            )
        } catch (e: IOException) {
            // An IOException whose message contains not_found means the file is absent and yields
            // null; any other failure is rethrown.
            if (e.message?.contains("not_found") == true) null else throw e
        }
    }

    /** Writes [text] to [path], overwriting, without a desktop notification. */
    fun uploadText(path: String, text: String) {
        // mode overwrite replaces an existing file at path, and mute suppresses the notification.
        Http.post(
            "https://content.dropboxapi.com/2/files/upload",
            text, "application/octet-stream",
            mapOf(
                "Authorization" to "Bearer ${accessToken()}",
                "Dropbox-API-Arg" to asciiHeader(JSONObject()
                    .put("path", path).put("mode", "overwrite").put("mute", true).toString())
            )
        )
    }

    companion object {
        private const val DEFAULT_APP_KEY = "YOUR_DROPBOX_APP_KEY"
        const val REDIRECT = "mycarconnect://dropbox"

        private val audioExtensions = setOf(
            "mp3", "m4a", "aac", "ogg", "oga", "opus", "wav", "flac", "wma", "mp4", "3gp")

        /**
         * "song.mp3" gives "song". A name with no dot comes back whole, and ".mp3" would become
         * empty, so ifEmpty returns ".mp3" unchanged.
         */
        fun title(name: String): String = name.substringBeforeLast('.').ifEmpty { name }

        /**
         * Uri.encode escapes slashes as well, so "/Music/a b" becomes "%2FMusic%2Fa%20b". A whole
         * path can then travel as one URI segment, and decodePath reverses it.
         */
        fun encodePath(path: String): String = Uri.encode(path)
        fun decodePath(encoded: String): String = Uri.decode(encoded)
    }
}
