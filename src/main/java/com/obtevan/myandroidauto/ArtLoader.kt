/*
 * Fetches album art over HTTP on a two-thread pool, downsamples it, and hands the result back to
 * the main thread. There the cache or the set of failed URLs is updated and the view is filled.
 * Failed URLs are remembered for the life of the process, so later loads of them go straight to
 * the fallback.
 */
package com.obtevan.myandroidauto

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import java.net.HttpURLConnection
import java.net.URL
import java.util.HashSet
import java.util.concurrent.Executors

/** Album-art loader with a small in-memory bitmap cache, so each track's art is decoded at most once.
 *  A stable fallback image is shown while a cell loads and before its art resolves. */
object ArtLoader {
    // LruCache (android.util) is thread-safe.
    private val cache = android.util.LruCache<String, Bitmap>(60)
    private val missing = HashSet<String>()   // urls known to fail — don't retry them
    private val pool = Executors.newFixedThreadPool(2)
    private val main = Handler(Looper.getMainLooper())
    fun trim() = cache.evictAll()        // memory pressure: drop cached art (re-fetched on demand)
    fun getHeld() = cache.size()         // number of art-cache entries held

    /** Load [url] into [view], showing [fallback] while the bitmap resolves/is absent. */
    fun load(view: ImageView, url: String?, fallback: Int) {
        // The tag records which URL this view last asked for, and the main-thread callback
        // compares against it before setting the bitmap.
        view.tag = url
        if (url == null || url.isEmpty() || synchronized(missing) { url in missing }) { view.setImageResource(fallback); return }
        cache[url]?.let { view.setImageBitmap(it); return }        // decoded before — instant, no fallback flicker
        view.setImageResource(fallback)                             // hold a stable fallback until it resolves
        pool.execute {
            var bmp: Bitmap? = null
            try {
                val conn = (URL(url).openConnection() as HttpURLConnection).apply { connectTimeout = 3000; readTimeout = 10000 }
                try {
                    if (conn.responseCode in 200..299) {
                        val bytes = conn.inputStream.use { it.readBytes() }
                        // Decode bounded to Tuning.artMaxPx with Tuning.bitmapConfig to keep the heap small.
                        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, o)
                        // Doubles s while the long side divided by 2s still reaches the limit.
                        // With a limit of 300 and a 1200 px image, s goes from 1 to 2 to 4 and
                        // stops, decoding at 300 px.
                        var s = 1; while (maxOf(o.outWidth, o.outHeight) / (s * 2) >= 300) s *= 2
                        val o2 = BitmapFactory.Options().apply { inSampleSize = s; inPreferredConfig = app.ui.ImageConfig.bitmapConfig }
                        bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, o2)
                    }
                } finally { conn.disconnect() }
            } catch (_: Exception) {}
            val result = bmp
            main.post {
                // A non-2xx response, an exception or an undecodable body all leave result null
                // and mark the URL as missing.
                if (result == null) { synchronized(missing) { missing.add(url) } }
                else cache.put(url, result)
                if (view.tag == url && result != null) view.setImageBitmap(result)   // don't stomp a reused cell
            }
        }
    }
}
