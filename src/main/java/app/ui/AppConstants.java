/*
 * Exposes one constant, defaultValue 0, and its static initializer reads ImageConfig.bitmapConfig, so
 * loading this class also initializes ImageConfig.
 */
package app.ui;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.util.HashSet;
import java.util.concurrent.Executors;

public abstract class AppConstants {
    public static final int defaultValue = 0;

    static {
        Bitmap.Config bitmapConfig = ImageConfig.bitmapConfig;
        LruCache<String, Bitmap> lruCache = new LruCache<>(60);
        HashSet<String> hashSet = new HashSet<>();
        Executors.newFixedThreadPool(2);
        new Handler(Looper.getMainLooper());
    }
}
