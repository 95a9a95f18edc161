/*
 * Fetches slideshow image bytes at the requested size, decodes them, and posts a PhotoUpdater with
 * the result to the activity's handler. The view update therefore runs on the handler's thread
 * rather than inside run().
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.background.PhotoUpdater;
import app.carlink.media.SlideshowImages;
import com.obtevan.myandroidauto.PhotosActivity;

/** Loads a photo bitmap and posts it to the activity's handler for display. */
public final class PhotoLoader implements Runnable {
    public final PhotosActivity activity;
    public final int requestWidth;
    public final int requestHeight;

    public PhotoLoader(PhotosActivity activity, int requestWidth, int requestHeight) {
        this.activity = activity;
        this.requestWidth = requestWidth;
        this.requestHeight = requestHeight;
    }

    @Override
    public final void run() {
        int requestWidth = this.requestWidth;
        int requestHeight = this.requestHeight;
        int initialState = PhotosActivity.INITIAL_STATE;
        PhotosActivity activityBase = this.activity;
        Bitmap bitmap;
        // Both a null byte array and any Throwable from loading or decoding yield a null bitmap,
        // and that null bitmap is still posted.
        try {
            byte[] bitmapByteArray = SlideshowImages.INSTANCE.loadBitmap(activityBase, requestWidth, requestHeight);
            bitmap = bitmapByteArray != null ? BitmapFactory.decodeByteArray(bitmapByteArray, 0, bitmapByteArray.length) : null;
        } catch (Throwable t) {
            bitmap = null;
        }
        // Only requestWidth is passed on with the bitmap; requestHeight is used only for loading.
        activityBase.handler.post(new PhotoUpdater(activityBase, requestWidth, bitmap, 5));
    }
}
