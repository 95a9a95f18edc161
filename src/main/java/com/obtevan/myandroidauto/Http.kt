package com.obtevan.myandroidauto

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Shared HTTP client that sends a descriptive User-Agent. Requests to the free geocoders
 * (OpenStreetMap Nominatim / Photon) are spaced out per host, and their responses are kept in a
 * small LRU cache for 30 min so repeated searches don't hit the services again.
 */
object Http {
    const val USER_AGENT = "myCarConnect/1.0 (personal car app; +https://carapp-contact.example)"

    /** Minimum spacing between live requests to each free geocoder. */
    private val spacingMs = mapOf(
        "nominatim.openstreetmap.org" to 1100L,
        "photon.komoot.io" to 500L,
    )
    private val lastAsked = HashMap<String, Long>()

    /**
     * Access order (the `true` flag) makes every lookup count as use, so past 200 entries the
     * least recently read URL is evicted. Reads change the order, which is why lookups also lock.
     */
    private val searchCache = object : LinkedHashMap<String, Pair<Long, ByteArray>>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Pair<Long, ByteArray>>?) =
            size > 200
    }
    /**
     * 30 minutes, which is 1,800,000 ms.
     */
    private const val SEARCH_CACHE_MS = 30 * 60_000L

    /**
     * Only HTTPS URLs whose host is followed by a slash match, so other schemes and look-alike
     * hosts skip pacing and caching.
     */
    private fun politeHost(url: String): String? =
        spacingMs.keys.firstOrNull { url.startsWith("https://$it/") }

    private fun waitTurn(host: String) {
        val gap = spacingMs[host] ?: return
        synchronized(lastAsked) {
            // A host not yet asked counts as last asked at 0, so its first call never sleeps. With
            // a gap of 1100 and a last call 400 ms ago, this sleeps 700.
            val wait = gap - (System.currentTimeMillis() - (lastAsked[host] ?: 0))
            // One lock covers every host, so a pending Nominatim wait also holds back Photon
            // callers.
            if (wait > 0) Thread.sleep(wait) // inside the lock = overlapping calls execute in order
            // The stamp is taken after the sleep, so spacing runs from when each request starts.
            lastAsked[host] = System.currentTimeMillis()
        }
    }

    /** POST raw body. A non-2xx response turns into an IOException whose message is the API's
     *  `user_message.text`, falling back to `error_description`, then `error_summary`, then the
     *  trimmed response body (up to 300 chars), and finally the generic status line. */
    @Throws(IOException::class)
    fun post(url: String, body: String, contentType: String, headers: Map<String, String> = emptyMap()): String {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000; readTimeout = 20_000
            requestMethod = "POST"; doOutput = true
            setRequestProperty("User-Agent", USER_AGENT)
            setRequestProperty("Content-Type", contentType)
            headers.forEach { (k, v) -> setRequestProperty(k, v) }
        }
        try {
            conn.outputStream.use { it.write(body.toByteArray()) }
            val ok = conn.responseCode in 200..299
            // A missing error stream gives an empty text rather than null.
            val text = (if (ok) conn.inputStream else conn.errorStream)
                ?.use { String(it.readBytes()) }.orEmpty()
            if (ok) return text
            // A body that isn't JSON makes JSONObject throw, which leaves an empty message and
            // falls through to the raw body.
            val message = try {
                val json = JSONObject(text)
                json.optJSONObject("user_message")?.optString("text").orEmpty()
                    .ifEmpty { json.optString("error_description") }
                    .ifEmpty { json.optString("error_summary") }
            } catch (_: Exception) { "" }
            throw IOException(message.ifEmpty {
                text.trim().take(300).ifEmpty { "HTTP ${conn.responseCode} for $url" }
            })
        } finally { conn.disconnect() }
    }

    @Throws(IOException::class)
    fun postForm(url: String, fields: Map<String, String>): String =
        post(url, fields.entries.joinToString("&") { (k, v) ->
            "$k=${URLEncoder.encode(v, "UTF-8")}"
        }, "application/x-www-form-urlencoded")

    /** Follow 3xx hops manually (no auto-redirects) and return the final URL. When a Location
     *  carries a `continue=` query parameter, its URL-decoded value is followed instead. */
    @Throws(IOException::class)
    fun finalUrl(url: String, hops: Int = 6): String {
        var current = url
        repeat(hops) {
            val conn = (URL(current).openConnection() as HttpURLConnection).apply {
                // Redirects are read by hand so each Location, and its `continue=` value, can be
                // inspected.
                instanceFollowRedirects = false
                connectTimeout = 10_000; readTimeout = 10_000
                setRequestProperty("User-Agent", USER_AGENT)
            }
            try {
                val code = conn.responseCode
                val next = conn.getHeaderField("Location")
                if (code !in 300..399 || next.isNullOrEmpty()) return current
                // A relative Location is resolved against the current URL. The "http" prefix also
                // covers https.
                val target = if (next.startsWith("http")) next else URL(URL(current), next).toString()
                current = Regex("[?&]continue=([^&]+)").find(target)
                    ?.let { URLDecoder.decode(it.groupValues[1], "UTF-8") }
                    ?: target
            } finally { conn.disconnect() }
        }
        // Once the hops run out, the last URL is returned even if it would redirect again.
        return current
    }

    fun get(url: String): String = String(getBytes(url))

    /** Geocoder requests only: serve fresh repeats from cache, pace live calls. Other URLs go straight out. */
    fun getBytes(url: String): ByteArray {
        val host = politeHost(url) ?: return fetchBytes(url)
        // The lock covers only the lookup, so two misses for the same URL can both fetch.
        synchronized(searchCache) {
            searchCache[url]?.let { (at, bytes) ->
                if (System.currentTimeMillis() - at < SEARCH_CACHE_MS) return bytes
            }
        }
        // Only cache misses wait their turn.
        waitTurn(host)
        return fetchBytes(url).also {
            // A non-2xx response throws inside fetchBytes, so failures are never cached.
            synchronized(searchCache) { searchCache[url] = System.currentTimeMillis() to it }
        }
    }

    private fun fetchBytes(url: String): ByteArray {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000; readTimeout = 15_000
            setRequestProperty("User-Agent", USER_AGENT)
        }
        try {
            if (conn.responseCode !in 200..299) throw IOException("HTTP ${conn.responseCode} for $url")
            return conn.inputStream.use { it.readBytes() }
        } finally { conn.disconnect() }
    }
}
