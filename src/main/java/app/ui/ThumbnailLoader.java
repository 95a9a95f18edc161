/*
 * Loads slideshow image bytes at the requested size, decodes them into a Bitmap, and posts a
 * BitmapUpdater carrying the result and the callback to the activity's UI handler. Loading and
 * decoding happen inside run(), and only the posted update runs on the handler's thread.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.carlink.media.SlideshowImages;
import app.runnables.BitmapUpdater;
import com.obtevan.myandroidauto.PhoneDashActivity;

public final class ThumbnailLoader implements Runnable {
    public final PhoneDashActivity activity;
    public final int requestWidth;
    public final int requestHeight;
    public final TileCycleRunnable callback;

    public ThumbnailLoader(PhoneDashActivity activity, int requestWidth, int requestHeight, TileCycleRunnable callback) {
        this.activity = activity;
        this.requestWidth = requestWidth;
        this.requestHeight = requestHeight;
        this.callback = callback;
    }

    @Override
    public final void run() {
        int requestWidth = this.requestWidth;
        int requestHeight = this.requestHeight;
        CarLinkBindingActivity activityBase = this.activity;
        TileCycleRunnable bitmapCallback = this.callback;
        Bitmap bitmap;
        // Any Throwable from loading or decoding, including out-of-memory errors, leaves the
        // bitmap null and does not propagate.
        try {
            byte[] bytes = SlideshowImages.INSTANCE.loadBitmap(activityBase, requestWidth, requestHeight);
            bitmap = bytes != null ? BitmapFactory.decodeByteArray(bytes, 0, bytes.length) : null;
        } catch (Throwable t) {
            bitmap = null;
        }
        // An update is posted on every run, carrying a null bitmap when nothing could be loaded.
        activityBase.handler.post(new BitmapUpdater(activityBase, requestWidth, bitmap, bitmapCallback, 4));
    }
}
