/*
 * Produces one map tile bitmap for a TileCache, reading the disk copy first and otherwise
 * downloading, decoding and storing it. When done it removes the key from the in-progress set. A
 * failure records a retry time 30 seconds ahead, while a success goes into the memory cache and
 * posts a notice to the main thread.
 */
package app.geo;

import app.runnables.DispatchRunnable;
import app.ui.NetworkClient;

import kotlin.io.FilesKt;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

public final class TileLoadTask implements Runnable {
    public final TileCache owner;
    public final String key;
    public final int zoom;
    public final int x;
    public final int y;

    public TileLoadTask(TileCache owner, String key, int zoom, int x, int y) {
        this.owner = owner;
        this.key = key;
        this.zoom = zoom;
        this.x = x;
        this.y = y;
    }

    @Override
    public final void run() {
        TileCache tileCache = this.owner;
        String key = this.key;
        int zoom = this.zoom;
        int x = this.x;
        int y = this.y;
        Bitmap bitmap = null;
        try {
            File file = new File(tileCache.diskDir, key.concat(".png"));
            if (file.exists()) {
                // If decoding returns null, for example for a damaged file, the code falls through
                // to a fresh download.
                bitmap = BitmapFactory.decodeFile(file.getPath(), tileCache.decodeOptions);
            }
            if (bitmap == null) {
                byte[] bytes = NetworkClient.fetchRateLimited(tileCache.tileUrl.invoke(zoom, x, y));
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, tileCache.decodeOptions);
                // Grayscale conversion applies only to keys under the night2/ prefix while night
                // mode is on.
                if (bitmap != null && TileCache.nightMode && key.startsWith("night2/")) {
                    bitmap = BitmapGrayscale.toGrayscale(bitmap);
                }
                if (bitmap != null) {
                    File parentFile = file.getParentFile();
                    if (parentFile != null) {
                        parentFile.mkdirs();
                    }
                    // Every other tile is written as the raw downloaded bytes, with no re-encode.
                    if (!TileCache.nightMode || !key.startsWith("night2/")) {
                        FilesKt.writeBytes(file, bytes);
                    } else {
                        // Night tiles are stored converted, so re-encode instead of writing the raw bytes.
                        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                        }
                    }
                }
            }
        } catch (OutOfMemoryError e) {
            bitmap = null;
            Log.w("TileCache", "Tile " + key + ": out of memory, tiles in memory dropped");
            // Clears every in-memory tile to free room; this tile is then treated as failed.
            tileCache.memoryCache.evictAll();
        } catch (Throwable e) {
            Log.w("TileCache", "Tile " + key + " failed: " + e.getMessage());
        }
        // Runs on every path, success or failure, so the key no longer counts as loading.
        synchronized (tileCache.inProgress) {
            tileCache.inProgress.remove(key);
            if (bitmap == null) {
                // For example, a failure at 1,000,000 ms stores 1,030,000 as the earliest time to
                // retry.
                tileCache.expiry.put(key, Long.valueOf(System.currentTimeMillis() + 30000));
            }
        }
        if (bitmap != null) {
            tileCache.memoryCache.put(key, bitmap);
            // Posted only after the bitmap is in the memory cache, so the main-thread work can
            // find it there.
            tileCache.mainHandler.post(new DispatchRunnable(19, tileCache.source));
        }
    }
}
