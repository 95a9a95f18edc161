/*
 * Holds the shared state for loading one source's map tiles: a 200-entry memory cache, a tiles
 * folder in the app cache directory, a four-thread executor, a main-thread handler and one set of
 * decode options. TileLoadTask reads and writes these fields directly and uses inProgress as the
 * lock for both inProgress and expiry. A static registry of live instances and a static night-mode
 * flag are shared by all caches.
 */
package app.geo;

import app.ui.ActivityAction;
import app.ui.ImageConfig;

import kotlin.Unit;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Tile download + cache for one tile source. Two levels of caching:
 *
 *  • Memory (LRU) — hot tiles for instant redraw.
 *  • Disk (cacheDir/tiles) — tiles that have been viewed once stay available.
 *
 * A small thread pool downloads missing tiles off the main thread and
 * posts a notification to the main thread as tiles arrive. Failed
 * tiles stay blank for 30 seconds before retrying.
 */
public final class TileCache {
    /**
     * Has four worker threads, so at most four tasks run at once on this pool.
     */
    public final ExecutorService executor = Executors.newFixedThreadPool(4);
    public final ActivityAction source;
    /**
     * Takes zoom, x and y and returns the download URL for that tile.
     */
    public final Function3<Integer, Integer, Integer, String> tileUrl;

    /** Whether the night-mode tile style is active. */
    public static volatile boolean nightMode = false;
    public final LruCache<String, Bitmap> memoryCache;
    public final File diskDir;
    public final Handler mainHandler;

    // One decode config shared by the disk and network decodes in TileLoadTask.
    public final BitmapFactory.Options decodeOptions;

    // Keys currently being fetched. Guarded by inProgress.
    public final HashSet<String> inProgress = new HashSet<>();

    // Keys that failed recently: key -> earliest time to retry. Guarded by inProgress.
    public final HashMap<String, Long> expiry = new HashMap<>();

    // Registry of live cache instances.
    public static final WeakHashMap<TileCache, Unit> instances = new WeakHashMap<>();

    // Current tile style name.
    public volatile String style;

    public TileCache(Function3<Integer, Integer, Integer, String> tileUrl, ActivityAction source, Context context) {
        this.source = source;
        this.tileUrl = tileUrl;
        // LruCache is not subclassed here, so each entry counts as 1 and up to 200 bitmaps stay in
        // memory whatever their size.
        memoryCache = new LruCache<>(200);
        // Register this instance
        synchronized (instances) {
            // Weak keys let a cache be collected once nothing else references it. The map is
            // static, so access is locked.
            instances.put(this, Unit.INSTANCE);
        }
        // Disk tile cache.
        diskDir = new File(context.getCacheDir(), "tiles");
        File nightDir = new File(diskDir, "night");
        // Deletes the night folder each time a cache is created, dropping any tiles earlier
        // instances left in it.
        FilesKt.deleteRecursively(nightDir);
        // Bound to the main looper, so work posted here runs on the UI thread.
        mainHandler = new Handler(Looper.getMainLooper());
        decodeOptions = new BitmapFactory.Options();
        decodeOptions.inPreferredConfig = ImageConfig.bitmapConfig;
        style = "day";
    }
}
