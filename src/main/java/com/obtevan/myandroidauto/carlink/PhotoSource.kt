package com.obtevan.myandroidauto.carlink

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.os.Build
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.util.Random
import org.json.JSONArray
import org.json.JSONObject

/**
 * Fetches a user-entered folder URL, picks out the images it links to, and
 * serves one on request as JPEG bytes.
 *
 * The only memory kept is the current folder listing and the last few pictures.
 *
 * The URL can point at:
 *   - an Apache-style directory listing (anchors to image files),
 *   - a JSON document: `["a.jpg", ...]` or `{"images": [...]}`.
 */
object PhotoSource {

    private const val PREFS = "photos"
    private const val LIST_MAX_AGE_MS = 60_000L
    private const val CACHE = 6   // last N decoded requests, LRU

    /** Used when no address is saved. */
    const val DEFAULT_URL = "https://slides.example/myapps/images4slideshow/"
    private val OLD_DEFAULTS = setOf(
        "https://slides.example/myapps/mycarConnectImageSlideshow/",
        "https://slides.example/myapps/mycarConnectImageSlideshow")

    fun address(context: Context): String {
        val saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("url", "").orEmpty()
        // Blank or retired default addresses map to DEFAULT_URL.
        return if (saved.isBlank() || saved in OLD_DEFAULTS) DEFAULT_URL else saved
    }
    fun intervalS(context: Context): Int =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("interval", 8)

    // Image file extensions picked up from listings.
    private const val EXTENSIONS = "jpe?g|jfif|png|webp|avif|heic|heif|gif|bmp"

    // Every picture found, flattened across all sets.
    @Volatile
    private var list: List<String> = emptyList()
    // The listing as sets of pictures, one per folder linked from the page,
    // in the order they were found.
    @Volatile
    private var sets: List<List<String>> = emptyList()
    @Volatile
    private var listedAt = 0L
    // What `list` was read from, so changing the address forces a re-read even
    // if the new folder happens to contain the same pictures.
    @Volatile
    private var listedFrom = ""
    @Volatile
    var lastError: String? = null
        private set
    // Bumped whenever the list changes, so the car can tell something new is there.
    @Volatile
    var version: Int = 0
        private set

    /**
     * The true flag gives access order, so reads count as use and the least recently used entry
     * goes first once there are more than CACHE entries.
     */
    private val cache = object : LinkedHashMap<String, ByteArray>(CACHE, 0.75f, true) {
        override fun removeEldestEntry(e: MutableMap.MutableEntry<String, ByteArray>) =
            size > CACHE
    }

    fun save(context: Context, url: String, intervalS: Int) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("url", url.trim())
            .putInt("interval", intervalS.coerceIn(2, 600))
            .apply()
        // Zero marks the listing stale, and the cache is cleared because its pictures came from
        // the old address.
        listedAt = 0L
        synchronized(cache) { cache.clear() }
        version++
        Thread { try { refresh(context) } catch (e: Exception) {} }.start()
    }

    /** Current settings and picture count; re-reads the listing in the background when it is stale. */
    fun stateJson(context: Context): JSONObject {
        if (address(context).isNotEmpty() && SystemClock.elapsedRealtime() - listedAt > LIST_MAX_AGE_MS
            && listedAt >= 0) {
            // Stamped before the thread starts, so calls within the next minute do not launch more
            // re-reads.
            listedAt = SystemClock.elapsedRealtime()
            Thread { try { refresh(context) } catch (e: Exception) {} }.start()
        }
        return JSONObject()
            .put("count", list.size)
            .put("interval", intervalS(context))
            .put("version", version)
            .put("url", address(context))
    }

    /** Overview for the car: picture count, interval, version and any error. */
    fun infoJson(context: Context): JSONObject {
        // This runs synchronously, so the first call may wait on the network.
        if (list.isEmpty() || listedFrom != address(context)) refresh(context)
        return JSONObject()
            .put("ok", true)
            .put("count", list.size)
            .put("interval", intervalS(context))
            .put("version", version)
            .also { j -> lastError?.let { j.put("error", it) } }
    }

    /** The images linked by one page, plus the folders it links to (absolute
     *  URLs).  Non-recursive, so each level costs one small request. */
    private fun readFolder(address: String): Pair<List<String>, List<String>> {
        val page = fetchText(address)
        // This is the URL after redirects, so relative links resolve against where the page really
        // came from.
        val base = page.url
        val urls = mutableListOf<String>()
        for (url in parse(page.body, page.type)) {
            try { URL(base, url.trim()).toString() } catch (e: Exception) { null }?.let { urls.add(it) }
        }
        // Folders linked from this page.  Only directories under the same
        // address - not links elsewhere on the site.
        val subfolders = SUBFOLDER.firstGroups(page.body).asSequence()
            .mapNotNull { try { URL(base, it).toString() } catch (e: Exception) { null } }
            .filter { it.startsWith(base.toString()) && it != base.toString() }
            .distinct().toList()
        return Pair(urls.distinct(), subfolders)
    }

    /** Images in a page and all of the folders it links to, following them
     *  down to [depth] levels. */
    private fun readAll(address: String, depth: Int): List<String> {
        // A folder that fails to load adds nothing rather than aborting the whole refresh.
        val (urls, folders) = try { readFolder(address) } catch (e: Exception) { return emptyList() }
        if (depth <= 0) return urls
        val below = buildList { for (f in folders) addAll(readAll(f, depth - 1)) }
        return (urls + below).distinct()
    }

    /**
     * Read the listing.  Each folder linked from the page becomes one set of
     * pictures, together with everything in the folders below it; the pictures
     * on the page itself form one more.
     */
    @Synchronized
    fun refresh(context: Context) {
        val address = address(context)
        if (address.isEmpty()) { if (list.isNotEmpty()) { list = emptyList(); sets = emptyList(); version++ }; lastError = null; return }
        try {
            // Each folder linked from the address becomes a set. Pictures directly on the address
            // page itself form one more set, taken first.
            val (topImages, topFolders) = readFolder(address)
            // One set per folder, following folders that sit inside folders
            // down four levels.
            val allSets = (listOf(topImages) + topFolders.map { readAll(it, 4) })
                .filter { it.isNotEmpty() }
            val flat = allSets.flatten()
            // Only bump the version when the listing actually changed, so a
            // routine re-read does not look like a new slideshow.
            if (allSets != sets || listedFrom != address) {
                sets = allSets
                list = flat
                version++
            }
            listedFrom = address
            lastError = if (flat.isEmpty()) "No pictures found at $address" else null
        } catch (t: Exception) {
            lastError = "Could not read $address: ${t.message ?: t.javaClass.simpleName}"
        }
        listedAt = SystemClock.elapsedRealtime()
    }

    private fun parse(body: String, type: String): List<String> {
        val trimmed = body.trimStart()
        if (trimmed.startsWith("[") || trimmed.startsWith("{") || "json" in type) {
            try {
                val arr: JSONArray? = if (trimmed.startsWith("["))
                    JSONArray(trimmed)
                else {
                    val o = JSONObject(trimmed)
                    // Keys are tried in this order. Objects inside the array may give url, src or
                    // name.
                    o.optJSONArray("images") ?: o.optJSONArray("photos")
                        ?: o.optJSONArray("files") ?: o.optJSONArray("items")
                }
                if (arr != null) return (0 until arr.length()).mapNotNull {
                    when (val e = arr.get(it)) {
                        is String -> e
                        is JSONObject -> e.optString("url").ifEmpty { e.optString("src").ifEmpty { e.optString("name") } }
                            .ifEmpty { null }
                        else -> null
                    }
                }
            } catch (e: Exception) {}
        }
        // Directory listing: every anchor to an image file.
        val anchor = Regex("""href\s*=\s*["']([^"'#?]+\.(?:$EXTENSIONS))(?:\?[^"']*)?["']""",
            RegexOption.IGNORE_CASE)
        // Apache listings link their file-type icons under /icons/. Those are not pictures.
        val urls = anchor.firstGroups(body).filter { !it.startsWith("/icons/") }
        if (urls.isNotEmpty()) return urls

        // Otherwise, image paths in any href or src attribute.
        return Regex("""(?:href|src)\s*=\s*["']([^"'#?]+\.(?:$EXTENSIONS))(?:\?[^"']*)?["']""",
            RegexOption.IGNORE_CASE).firstGroups(body).filter { !it.startsWith("/icons/") }
    }

    /**
     * Collects group 1 of every match, in page order.
     */
    private fun Regex.firstGroups(text: String): List<String> =
        toPattern().matcher(text).let { m -> buildList { while (m.find()) add(m.group(1)) } }

    // Anchors that end in a slash: folders inside this one.
    private val SUBFOLDER = Regex("""href\s*=\s*["']([^"'?#]+/)["']""", RegexOption.IGNORE_CASE)

    // A different order every run.
    private val salt = Random().nextLong()

    // Position of the i-th pick within a set of n pictures: a fresh permutation
    // for every cycle through the set, derived from the index rather than
    // remembered.
    private fun shuffled(i: Int, n: Int, set: Int): Int {
        // Every cycle through a set gets its own seed, so the same i always yields the same
        // picture without storing any order. Example: n = 5, i = 7 gives cycle 1 and position
        // order[2]. floorDiv and floorMod keep negative i in range.
        val cycle = Math.floorDiv(i, n).toLong()
        val order = (0 until n).toMutableList().apply {
            shuffle(Random(salt * 31 + cycle * 1_000_003 + n * 7919L + set))
        }
        return order[Math.floorMod(i, n)]
    }

    // The sets are taken in turn, as they come in the page; within a set the
    // pictures follow a shuffled order on each pass.
    private fun pick(i: Int): String? {
        // This is a local copy, so a refresh that swaps the sets mid-call cannot mix two listings.
        val sets = sets
        if (sets.isEmpty()) return null
        // Sets are taken in turn and pass counts full rounds over them. Example: 3 sets and i = 7
        // give set 1 on pass 2. A set of 4 then gives cycle 0 and order[2].
        val k = Math.floorMod(i, sets.size)
        val set = sets[k]
        val pass = Math.floorDiv(i, sets.size)
        return set[shuffled(pass, set.size, k)]
    }

    fun image(context: Context, i: Int, maxW: Int): ByteArray? {
        if (list.isEmpty()) refresh(context)
        val url = pick(i) ?: return null
        val w = maxW.coerceIn(320, 2560)
        // Width is part of the key, so the same picture requested at two sizes is cached twice.
        val key = "$w|$url"
        synchronized(cache) { cache[key] }?.let { return it }

        val raw = fetchBytes(url)
        val bmp = decode(raw, w) ?: return null
        val fit = if (bmp.width > w) {
            // The height keeps the aspect ratio. Example: 2560x1920 scaled to w = 1280 gives
            // 1280x960.
            val s = Bitmap.createScaledBitmap(bmp, w, (bmp.height.toLong() * w / bmp.width).toInt().coerceAtLeast(1), true)
            s
        } else bmp
        val out = ByteArrayOutputStream()
        fit.compress(Bitmap.CompressFormat.JPEG, 85, out)
        // Skipped when no scaling happened, so the one bitmap is not recycled twice.
        if (fit !== bmp) fit.recycle()
        bmp.recycle()

        val bytes = out.toByteArray()
        synchronized(cache) { cache[key] = bytes }
        return bytes
    }

    // Decode straight to about twice the size asked for, in software memory
    // so the bitmap can be compressed to JPEG.
    private fun decode(raw: ByteArray, w: Int): Bitmap? {
        if (Build.VERSION.SDK_INT >= 28) {
            try {
                return ImageDecoder.decodeBitmap(ImageDecoder.createSource(ByteBuffer.wrap(raw))) { dec, info, _ ->
                    dec.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                    if (info.size.width > w * 2)
                        // This is computed in Long to avoid Int overflow. Example: 4000x3000 with
                        // w = 1280 decodes to 2560x1920.
                        dec.setTargetSize(w * 2, (info.size.height.toLong() * w * 2 / info.size.width).toInt().coerceAtLeast(1))
                }
            } catch (e: Exception) {
            }   // formats the framework cannot manage fall through to the plain decoder
        }
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(raw, 0, raw.size, opts)
        var sample = 1
        // Halve until one more halving would drop below w. Example: outWidth 4000 and w 1280 give
        // sample 2, a 2000-wide bitmap. If the bounds could not be read, outWidth is -1 and sample
        // stays 1.
        while (opts.outWidth / (sample * 2) >= w) sample *= 2
        return BitmapFactory.decodeByteArray(raw, 0, raw.size, BitmapFactory.Options().apply { inSampleSize = sample })
    }

    private fun open(url: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 20_000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", "myCarConnect")
        }

    private class Page(val url: URL, val type: String, val body: String)

    private fun fetchText(url: String): Page {
        val c = open(url)
        try {
            // Any non-2xx status becomes an IOException, which refresh turns into lastError.
            if (c.responseCode !in 200..299)
                throw IOException("HTTP ${c.responseCode}")
            val body = c.inputStream.bufferedReader().use { it.readText() }
            return Page(c.url, c.contentType ?: "", body)
        } finally { c.disconnect() }
    }

    private fun fetchBytes(url: String): ByteArray {
        val c = open(url)
        try {
            if (c.responseCode !in 200..299)
                throw IOException("HTTP ${c.responseCode}")
            return c.inputStream.use { it.readBytes() }
        } finally { c.disconnect() }
    }
}
