package com.obtevan.myandroidauto.nav

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.LruCache
import com.obtevan.myandroidauto.Http
import app.ui.ImageConfig
import java.io.File
import java.util.HashMap
import java.util.HashSet
import java.util.WeakHashMap
import java.util.concurrent.Executors

/**
 * Two-tier tile cache: in-memory LRU plus disk cache in cacheDir/tiles. Downloads happen off the
 * main thread on a small pool; [onTileLoaded] fires when a tile becomes available so the renderer can
 * repaint. Fetching one tile never blocks drawing the others.
 */
class TileCache(
    context: Context,
    private val onTileLoaded: () -> Unit,
    private val tileUrl: (z: Int, x: Int, y: Int) -> String = OSM_TILES,
) {
    /** Style segment that prefixes every cache key. */
    @Volatile
    var style = "day"

    private val diskDir = File(context.cacheDir, "tiles")
    private val memory = LruCache<String, Bitmap>(200)

    init {
        // memory is declared above this block, so heldAll and trimAll may safely use it once this
        // instance is registered.
        synchronized(all) { all[this] = Unit }
        // The old night tile directory is discarded.
        File(diskDir, "night").deleteRecursively()
    }
    private val downloads = Executors.newFixedThreadPool(4)
    private val main = Handler(Looper.getMainLooper())
    private val inFlight = HashSet<String>()
    /** Failed keys are not retried before the stored time. */
    private val failedUntil = HashMap<String, Long>()
    /** Tiles are decoded in the configured bitmap format. */
    private val decodeOptions = BitmapFactory.Options().apply { inPreferredConfig = ImageConfig.bitmapConfig }

    /** Returns the bitmap if cached, otherwise kicks off a download and returns null. */
    fun get(z: Int, x: Int, y: Int): Bitmap? {
        // The style prefix keeps day and night tiles apart and also names the disk path, such as
        // tiles/day/15/123/456.png.
        val memKey = "$style/$z/$x/$y"
        memory.get(memKey)?.let { return it }
        synchronized(inFlight) {
            // Inside the retry window, a failed key returns null without starting a download.
            failedUntil[memKey]?.let { if (System.currentTimeMillis() < it) return null }
            // A key already downloading is not queued a second time.
            if (!inFlight.add(memKey)) return null
        }
        downloads.execute { load(memKey, z, x, y) }
        return null
    }

    /** Memory-only lookup; never starts a download. */
    fun peek(z: Int, x: Int, y: Int): Bitmap? = memory.get("$style/$z/$x/$y")

    private fun load(memKey: String, z: Int, x: Int, y: Int) {
        var bitmap: Bitmap?
        try {
            // OutOfMemoryError is rethrown by fetch so that it reaches this handler.
            bitmap = fetch(memKey, z, x, y)
        } catch (e: OutOfMemoryError) {
            // Free the memory cache; the tile is retried after RETRY_MS.
            bitmap = null
            Log.w(TAG, "Tile $memKey: out of memory, tiles in memory dropped")
            memory.evictAll()
        }
        // The key leaves inFlight on both outcomes; a failure blocks retries for 30 seconds.
        synchronized(inFlight) {
            inFlight.remove(memKey)
            if (bitmap == null) failedUntil[memKey] = System.currentTimeMillis() + RETRY_MS
        }
        if (bitmap != null) {
            memory.put(memKey, bitmap)
            // Runs on the main thread, whichever pool thread loaded the tile.
            main.post { onTileLoaded() }
        }
    }

    private fun fetch(memKey: String, z: Int, x: Int, y: Int): Bitmap? {
        val file = File(diskDir, "$memKey.png")
        try {
            // If a disk file fails to decode, the tile is downloaded again. A read exception
            // returns null and does not download.
            file.takeIf { it.exists() }?.let {
                BitmapFactory.decodeFile(it.path, decodeOptions)?.let { bitmap -> return bitmap }
            }
        } catch (e: OutOfMemoryError) {
            throw e
        } catch (t: Throwable) {
            Log.w(TAG, "Tile $memKey failed: ${t.message}")
            return null
        }
        val bytes: ByteArray
        val fetched: Bitmap?
        try {
            bytes = Http.getBytes(tileUrl(z, x, y))
            fetched = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, decodeOptions)
        } catch (e: OutOfMemoryError) {
            throw e
        } catch (t: Throwable) {
            Log.w(TAG, "Tile $memKey failed: ${t.message}")
            return null
        }
        // Bytes that will not decode as an image count as a failure and are not written to disk.
        val bitmap = fetched ?: return null
        var out = bitmap
        return try {
            val darken = darkenNightTiles && memKey.startsWith("night2/")
            if (darken) out = app.geo.BitmapGrayscale.toGrayscale(bitmap)
            file.parentFile?.mkdirs()
            if (darken) {
                // Recolored tiles are cached as PNG; others keep the downloaded bytes.
                file.outputStream().use { out.compress(Bitmap.CompressFormat.PNG, 100, it) }
            } else {
                // Keeps the downloaded bytes unchanged, so nothing is re-encoded.
                file.writeBytes(bytes)
            }
            out
        } catch (e: OutOfMemoryError) {
            throw e
        } catch (t: Throwable) {
            Log.w(TAG, "Tile $memKey failed: ${t.message}")
            // A failed disk write still returns the tile for the memory cache.
            out
        }
    }

    companion object {
        private const val RETRY_MS = 30_000L
        private const val TAG = "TileCache"

        /** When set, "night2/" tiles are darkened before they are cached. */
        @Volatile
        var darkenNightTiles = false

        val OSM_TILES: (Int, Int, Int) -> String =
            { z, x, y -> "https://tile.openstreetmap.org/$z/$x/$y.png" }

        /** Every live cache in the process. */
        private val all = WeakHashMap<TileCache, Unit>()

        fun heldAll(): Int {
            // Keys are copied under the lock, and the caches are used outside it.
            val caches = synchronized(all) { all.keys.toList() }
            // Counts entries, since sizeOf is not overridden.
            return caches.sumOf { it.memory.size() }
        }

        fun trimAll() {
            val caches = synchronized(all) { all.keys.toList() }
            caches.forEach { it.memory.evictAll() }
        }
    }
}
