/*
 * Builds and serves the photo slideshow. refresh reads the configured folder: each top-level
 * subfolder becomes a group, filled by walking its listings with fetchPage and collectImages. It
 * updates the shared volatile lists, version and lastError under a lock. loadBitmap maps a slot
 * number onto those groups, then fetches, decodes, downscales and caches the JPEG. Both loadBitmap
 * and getStatus call refresh on demand when nothing is loaded yet.
 */
package app.carlink.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.os.Build
import android.os.SystemClock
import com.obtevan.myandroidauto.carlink.CarLinkService
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.util.Random

/** Photo lists for the built-in slideshow: image URLs read from an HTTP folder
 *  listing or JSON index set in the Settings, with subfolders walked a few
 *  levels deep. */
object SlideshowImages {

    /**
     * Used by getInterval when the "interval" preference is unset.
     */
    const val DEFAULT_INTERVAL_SECONDS = 8

    /**
     * The width is part of the key, so one photo cached at two widths takes two of the six
     * entries.
     */
    private const val BITMAP_CACHE_MAX = 6

    /** Access-ordered LRU of downscaled JPEG bytes keyed by "width|url". */
    @JvmField val bitmapCache =
        object : LinkedHashMap<String, ByteArray>(BITMAP_CACHE_MAX, 0.75f, true) {
            // Runs after each put. Once there are more than six entries, it drops the least
            // recently accessed one. With access order, even a get reorders the map, which is why
            // every read and write holds the bitmapCache lock.
            override fun removeEldestEntry(eldest: Map.Entry<String, ByteArray>) =
                size > BITMAP_CACHE_MAX
        }

    /**
     * A stored URL equal to either form, with or without the trailing slash, is replaced by the
     * fixed folder in getBaseUrl.
     */
    private val defaultUrls = setOf(
        "https://photos.example/myapps/mycarConnectImageSlideshow/",
        "https://photos.example/myapps/mycarConnectImageSlideshow",
    )

    /**
     * All groups concatenated in order. It is written only by refresh, and when it is empty
     * loadBitmap and getStatus trigger a refresh.
     */
    @Volatile
    private var flatImages: List<String> = emptyList()

    /** The images grouped by top-level subfolder of the configured URL, in
     *  listing order; empty groups are left out. */
    @Volatile
    private var imageGroups: List<List<String>> = emptyList()

    /** Bumped whenever the groups or the URL change; reported in the status. */
    @Volatile @JvmField
    var version: Int = 0

    /**
     * Set only after a refresh that did not throw. getStatus compares it with the current setting
     * to detect a URL change.
     */
    @Volatile
    private var lastUrl: String = ""

    /**
     * Null after a refresh that found images. Otherwise it holds a "nothing found" or "could not
     * read" message.
     */
    @Volatile
    var lastError: String? = null
        private set

    @Volatile @JvmField
    var lastRefreshTime: Long = 0

    /**
     * Reads "url" from the "photos" preferences. A blank value or a default form maps to the fixed
     * folder, so the result is never blank.
     */
    @JvmStatic fun getBaseUrl(context: Context): String {
        val url = context.getSharedPreferences("photos", Context.MODE_PRIVATE)
            .getString("url", "").orEmpty()
        return if (url.isBlank() || url in defaultUrls) {
            "https://photos.example/myapps/images4slideshow/"
        } else {
            url
        }
    }

    /**
     * Seconds. The stored value is returned without any range check.
     */
    fun getInterval(context: Context): Int =
        context.getSharedPreferences("photos", Context.MODE_PRIVATE)
            .getInt("interval", DEFAULT_INTERVAL_SECONDS)

    /** Opens a connection with the slideshow's timeouts and User-Agent. */
    fun openConnection(url: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            // Milliseconds: 10 s to connect, 20 s per read.
            connectTimeout = 10000
            readTimeout = 20000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", "myCarConnect")
        }

    /**
     * depth is the number of folder levels still to descend. At 0 only this page's images are
     * returned, and refresh passes 4. A folder that fails to load contributes nothing instead of
     * failing the walk. The page's own images come first, then each subfolder's in listing order,
     * with repeats reached by two paths removed.
     */
    fun collectImages(depth: Int, folderUrl: String): List<String> {
        val (images, folders) = try {
            fetchPage(folderUrl)
        } catch (e: Exception) {
            return emptyList()
        }
        if (depth <= 0) return images
        val branches = ArrayList<String>()
        for (folder in folders) {
            branches.addAll(collectImages(depth - 1, folder))
        }
        return (images + branches).distinct()
    }

    /** Reads one listing and returns (image URLs, subfolder URLs). A JSON index
     *  (an array, or an object with an images/photos/files/items array) is tried
     *  first; otherwise image links are scraped from the HTML. */
    fun fetchPage(url: String): Pair<List<String>, List<String>> {
        val connection = openConnection(url)
        // The whole body is read before disconnecting. The finally block also runs when a non-2xx
        // status throws.
        val (base, content, contentType) = try {
            if (connection.responseCode !in 200..299) {
                throw IOException("HTTP ${connection.responseCode}")
            }
            // The URL after redirects, used as the base for resolving relative links.
            val base = connection.url
            val contentType = connection.contentType.orEmpty()
            val content = connection.inputStream.bufferedReader().use { it.readText() }
            Triple(base, content, contentType)
        } finally {
            connection.disconnect()
        }

        val json = content.trimStart()

        // JSON is tried when the body starts with a bracket or brace, or the content type mentions
        // json. A parse failure, or an object with none of the four keys, gives null and the HTML
        // scrape runs. An empty JSON array gives no images and no scraping.
        val jsonItems = json.takeIf {
                it.startsWith("[") || it.startsWith("{") || contentType.contains("json")
            }
            ?.let {
                try {
                    val array = if (json.startsWith("[")) {
                        JSONArray(json)
                    } else {
                        val obj = JSONObject(json)
                        obj.optJSONArray("images")
                            ?: obj.optJSONArray("photos")
                            ?: obj.optJSONArray("files")
                            ?: obj.optJSONArray("items")
                    }
                    // A string entry is taken as is. An object yields url, else src, else name.
                    // Entries of other types, or that yield only empty strings, are dropped.
                    array?.let { list ->
                        List(list.length()) { index ->
                            val item = list.get(index)
                            val name = (item as? String)
                                ?: (item as? JSONObject)?.let {
                                        it.optString("url").ifEmpty {
                                            it.optString("src").ifEmpty { it.optString("name") }
                                        }
                                    }?.takeIf { it.isNotEmpty() }
                            name
                        }.filterNotNull()
                    }
                } catch (e: Exception) {
                    null
                }
            }

        // No usable JSON list: scrape image links, skipping the server's own icons.
        val imageHrefs = jsonItems ?: IMAGE_HREF_PATTERN.findAll(content)
            .map { it.groupValues[1] }
            .filter { !it.startsWith("/icons/") }
            .toList()
            .ifEmpty {
                // The broader pattern is used only when no href matched an image.
                IMAGE_PATTERN.findAll(content)
                    .map { it.groupValues[1] }
                    .filter { !it.startsWith("/icons/") }
                    .toList()
            }
        // Resolved against the final URL. For example, "a.jpg" on a page ending "/trip/" becomes
        // ".../trip/a.jpg". Hrefs that fail to form a URL are dropped.
        val images = imageHrefs.mapNotNull { href ->
            try {
                URL(base, href.trim()).toString()
            } catch (e: Exception) {
                null
            }
        }.distinct()
        // Subfolders always come from the HTML links, even when a JSON index supplied the images.
        // Only relative links ending in "/" or "?autoindex=on" are kept, not those starting with
        // "/", "../" or "?". The page's own URL is removed so a folder cannot recurse into itself.
        val folders = HREF_PATTERN.findAll(content)
            .map { it.groupValues[1] }
            .filter { href ->
                (href.endsWith("/") || href.endsWith("?autoindex=on")) &&
                        !href.startsWith("/") && !href.startsWith("../") &&
                        !href.startsWith("?")
            }
            .mapNotNull { href -> runCatching { URL(base, href).toString() }.getOrNull() }
            .filter { it != base.toString() }
            .distinct()
            .toList()
        return images to folders
    }

    /**
     * Returns the image for [slot], downscaled to at most the tile width and
     * re-encoded as JPEG, or null if there is none. Results are cached by width
     * and URL.
     */
    fun loadBitmap(context: Context, slot: Int, tileWidthPx: Int): ByteArray? {
        // refresh is synchronized, so concurrent callers wait for one listing walk.
        if (flatImages.isEmpty()) refresh(context)
        val groups = imageGroups
        val mixedIndex = if (groups.isEmpty()) {
            null
        } else {
            // Slots go round the groups; inside a group each round walks a
            // permutation seeded by (round, group size, group index), so every
            // image of the group shows once per round.
            val groupIndex = Math.floorMod(slot, groups.size)
            val selected = groups[groupIndex]
            val position = Math.floorDiv(slot, groups.size)
            val count = selected.size
            // Example: with groups of 3 and 2 images, slot 5 gives group 1, position 2, round 1
            // and permutation index 0. floorMod and floorDiv keep negative slots in range.
            val round = Math.floorDiv(position, count)
            // The process seed makes the order differ between runs. Within a run, a slot keeps
            // mapping to the same image as long as the groups do not change.
            val shuffleSeed = count * 7919L + (round * 1_000_003L + seed * 31) + groupIndex
            val permutation = (0 until count).toMutableList().also {
                it.shuffle(Random(shuffleSeed))
            }
            selected[permutation[Math.floorMod(position, count)]]
        }
        val mixedIndex1 = mixedIndex
        if (mixedIndex1 == null) return null
        val imageUrl = mixedIndex1
        // For example, 100 becomes 320 and 4000 becomes 2560. The cache key uses the clamped
        // width.
        val width = tileWidthPx.coerceIn(320, 2560)
        // The fetch and decode below run outside the lock.
        val cacheKey = "$width|$imageUrl"
        // A hit returns the same array instance to every caller.
        synchronized(bitmapCache) { bitmapCache[cacheKey] }?.let { return it }

        // Network failures and non-2xx statuses throw to the caller. Only decode failure returns
        // null.
        val connection = openConnection(imageUrl)
        val bytes = try {
            if (connection.responseCode !in 200..299) {
                throw IOException("HTTP ${connection.responseCode}")
            }
            connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
        // On API 28 and above ImageDecoder is tried first. Any exception falls back to
        // BitmapFactory.
        val bitmap = Build.VERSION.SDK_INT.takeIf { it >= Build.VERSION_CODES.P }?.run {
            try {
                val source = ImageDecoder.createSource(ByteBuffer.wrap(bytes))
                ImageDecoder.decodeBitmap(source, ImageDownscaler(width))
            } catch (e: Exception) {
                null
            }
        } ?: run {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            var sample = 1
            // The first pass reads only the size. The sample doubles while half the width still
            // reaches the target. For a 4000 px source and width 1000: 2000 then 1000 pass and 500
            // stops, so the sample is 4.
            while (bounds.outWidth / (sample * 2) >= width) sample *= 2
            val count = bytes.size
            BitmapFactory.decodeByteArray(bytes, 0, count, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: return null
        // Keeps the aspect ratio. For example, 1200×900 at width 1000 gives height 750. Long math
        // avoids overflow, and the height is at least 1.
        val scaled = if (bitmap.width > width) {
            val height = (bitmap.height.toLong() * width / bitmap.width).toInt().coerceAtLeast(1)
            Bitmap.createScaledBitmap(bitmap, width, height, true)
        } else bitmap
        val jpeg = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, 85, jpeg)
        // scaled is recycled only when it is a separate object from bitmap.
        if (scaled !== bitmap) scaled.recycle()
        bitmap.recycle()
        // Two concurrent misses for the same key both fetch, and the later write wins.
        return jpeg.toByteArray().also { out ->
            synchronized(bitmapCache) { bitmapCache[cacheKey] = out }
        }
    }

    /**
     * Status JSON: image count, interval, version and the last error, if any.
     * Refreshes first when nothing is loaded or the configured URL changed.
     */
    fun getStatus(context: CarLinkService): JSONObject {
        // After a failed refresh lastUrl is not updated, so a changed URL is retried on every
        // status call. "ok" is true even when an error is reported.
        if (flatImages.isEmpty() || lastUrl != getBaseUrl(context)) refresh(context)
        val status = JSONObject()
            .put("ok", true)
            .put("count", flatImages.size)
            .put("interval", getInterval(context))
            .put("version", version)
        lastError?.let { status.put("error", it) }
        return status
    }

    /**
     * Images sitting directly in the base folder are never shown; only its subfolders form groups.
     * When the walk throws, the previous lists and version are kept and only lastError changes.
     */
    @Synchronized
    fun refresh(context: Context) {
        val url = getBaseUrl(context)
        if (url.isEmpty()) {
            if (flatImages.isNotEmpty()) {
                flatImages = emptyList()
                imageGroups = emptyList()
                version++
            }
            lastError = null
            return
        }
        try {
            // Each top-level subfolder becomes one group, walked four levels deep.
            val folders = fetchPage(url).second
            val groups = folders.map { collectImages(4, it) }
                .filter { it.isNotEmpty() }
            val images = groups.flatten()
            // List equality compares contents, so an unchanged listing does not bump version.
            if (groups != imageGroups || url != lastUrl) {
                imageGroups = groups
                flatImages = images
                version++
            }
            lastUrl = url
            lastError = if (images.isEmpty()) "No pictures found at $url" else null
        } catch (e: Exception) {
            lastError = "Could not read $url: ${e.message ?: e.javaClass.simpleName}"
        }
        lastRefreshTime = SystemClock.elapsedRealtime()
    }

    /** Per-process seed for the photo shuffle, so the order stays stable within a run. */
    private val seed = Random().nextLong()

    /**
     * The capture stops before any query or fragment. For example, href="pics/a.JPG?v=2" yields
     * "pics/a.JPG", since the extension match ignores case.
     */
    private val IMAGE_HREF_PATTERN = Regex(
        "href\\s*=\\s*[\"']([^\"'#?]+\\.(?:jpe?g|jfif|png|webp|avif|heic|heif|gif|bmp))(?:\\?[^\"']*)?[\"']",
        RegexOption.IGNORE_CASE,
    )

    /** Broader scrape: any href/src pointing at an image file, used when no
     *  image hrefs are found. */
    private val IMAGE_PATTERN = Regex(
        "(?:href|src)\\s*=\\s*[\"']([^\"'#?]+\\.(?:jpe?g|jfif|png|webp|avif|heic|heif|gif|bmp))(?:\\?[^\"']*)?[\"']",
        RegexOption.IGNORE_CASE,
    )

    /** Any href, for finding subfolder links. */
    private val HREF_PATTERN = Regex(
        "href\\s*=\\s*[\"']([^\"']+)[\"']",
        RegexOption.IGNORE_CASE,
    )
}
