/*
 * Wraps HttpURLConnection for GET downloads, form POSTs and manual redirect walks, each on a fresh
 * connection that is disconnected in a finally block. Requests to the hosts in hostDelays pass
 * through a shared response cache and a per-host spacing delay, each guarded by its own lock,
 * while other URLs go straight to fetchBytes. postForm turns error replies into IOExceptions
 * carrying the most useful message it can find.
 */
package app.ui

import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder

/**
 * HTTP helpers: a GET byte fetcher, per-host rate limiting with a 30-min response cache,
 * a form POST used for the Dropbox token endpoint, and a manual redirect resolver.
 */
object NetworkClient {
    /**
     * Any status outside 200..299 throws before the body is read, so callers only ever receive a
     * successful body.
     */
    @JvmStatic
    fun fetchBytes(url: String): ByteArray {
        val c = URL(url).openConnection() as HttpURLConnection
        return try {
            c.connectTimeout = 10_000; c.readTimeout = 15_000
            c.setRequestProperty("User-Agent", "myCarConnect/1.0 (personal car app; +https://app.example)")
            val code = c.responseCode
            if (code !in 200..299) throw IOException("HTTP $code for $url")
            c.inputStream.use { it.readBytes() }
        } finally { c.disconnect() }
    }

    // Follows up to 6 redirects by hand; a `continue=` parameter in the Location header
    // is decoded and followed instead. Returns the last URL reached.
    @JvmStatic
    fun resolveRedirects(url: String): String {
        var current = url
        repeat(6) {
            val c = URL(current).openConnection() as HttpURLConnection
            try {
                // Automatic following must be off, or each hop's Location header would never be
                // seen.
                c.instanceFollowRedirects = false
                c.connectTimeout = 10_000; c.readTimeout = 10_000
                c.setRequestProperty("User-Agent", "myCarConnect/1.0 (personal car app; +https://app.example)")
                val code = c.responseCode
                val loc = c.getHeaderField("Location") ?: return current
                if (code !in 300..399 || loc.isEmpty()) return current
                val absolute = if (!loc.startsWith("http")) java.net.URL(java.net.URL(current), loc).toString() else loc
                // Only the first continue= value is taken, up to the next ampersand, and it is
                // percent-decoded before becoming the next URL.
                val cont = """[?&]continue=([^&]+)""".toRegex().find(absolute)?.groupValues?.get(1)
                if (cont != null) {
                    current = java.net.URLDecoder.decode(cont, Charsets.UTF_8.name())
                } else {
                    current = absolute
                }
            } finally { c.disconnect() }
        }
        // Reached after six hops that all redirected, so the last Location seen is returned
        // without being requested.
        return current
    }

    private val lastRequestTimes = HashMap<String, Long>()
    private val hostDelays = mapOf(
        "nominatim.openstreetmap.org" to 1100L,
        "photon.komoot.io"            to 500L,
    )
    // URL → (timestamp, bytes), 30-min TTL
    private val responseCache = LinkedHashMap<String, Pair<Long, ByteArray>>(64, 0.75f, true)

    @JvmStatic
    fun fetchText(url: String): String = String(fetchRateLimited(url), Charsets.UTF_8)

    // Rate-limits requests to the listed hosts and caches their responses.
    @JvmStatic
    fun fetchRateLimited(url: String): ByteArray {
        val host = hostDelays.keys.firstOrNull { url.startsWith("https://$it/") }
            ?: return fetchBytes(url) // host not listed — fetch directly

        // Cache hit — return fresh entry (30 min TTL)
        synchronized(responseCache) {
            // Entries older than 30 minutes are skipped but stay in the cache until the next fetch
            // of the same URL overwrites them.
            responseCache[url]?.let { (ts, data) ->
                if (System.currentTimeMillis() - ts < 30 * 60_000L) return data
            }
        }

        // Rate-limit in separate sync block (does not block cache reads)
        hostDelays[host]?.let { delay ->
            synchronized(lastRequestTimes) {
                // A host never requested counts as last at 0, so no sleep happens; with delay 1100
                // and a request 400 ms ago, wait is 700 ms. The sleep runs inside the lock, so
                // concurrent callers for either host queue behind it.
                val last = lastRequestTimes[host] ?: 0L
                val wait = (last + delay) - System.currentTimeMillis()
                if (wait > 0) Thread.sleep(wait)
                lastRequestTimes[host] = System.currentTimeMillis()
            }
        }

        val data = fetchBytes(url)
        synchronized(responseCache) { responseCache[url] = System.currentTimeMillis() to data }
        return data
    }

    @JvmStatic
    fun postForm(url: String, body: String, contentType: String, headers: Map<String, String>): String {
        val c = URL(url).openConnection() as HttpURLConnection
        return try {
            c.connectTimeout = 10_000; c.readTimeout = 20_000
            c.requestMethod = "POST"; c.doOutput = true
            c.setRequestProperty("User-Agent", "myCarConnect/1.0 (personal car app; +https://app.example)")
            c.setRequestProperty("Content-Type", contentType)
            for ((k, v) in headers) c.setRequestProperty(k, v)
            c.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = c.responseCode
            val raw = (if (code in 200..299) c.inputStream else c.errorStream)
                ?.use { String(it.readBytes(), Charsets.UTF_8) } ?: ""
            if (code !in 200..299) {
                // Message order: user_message.text, then error_description, then error_summary; a
                // body that is not JSON yields an empty message.
                val msg = try {
                    val j = JSONObject(raw)
                    j.optJSONObject("user_message")?.optString("text").orEmpty()
                        .ifEmpty { j.optString("error_description") }
                        .ifEmpty { j.optString("error_summary") }
                } catch (e: Exception) { "" }
                // Falls back to the first 300 characters of the trimmed body, then to the status
                // and URL when the body is empty.
                throw IOException(msg.ifEmpty { raw.trim().take(300).ifEmpty { "HTTP $code for $url" } })
            }
            raw
        } finally { c.disconnect() }
    }

    /**
     * Keys and values are form-encoded, so "a b&c" becomes a+b%26c, and pairs are joined with
     * ampersands in map iteration order.
     */
    @JvmStatic
    fun requestDropboxToken(params: Map<String, String>): String = postForm(
        "https://api.dropboxapi.com/oauth2/token",
        params.entries.joinToString("&") { "${URLEncoder.encode(it.key, "UTF-8")}=${URLEncoder.encode(it.value, "UTF-8")}" },
        "application/x-www-form-urlencoded",
        emptyMap(),
    )
}
