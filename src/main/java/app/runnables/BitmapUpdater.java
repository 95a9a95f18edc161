/*
 * The main-thread half of the phone dashboard's photo tile: ThumbnailLoader decodes slideshow slot
 * `index` on a worker thread and posts this task with the bitmap (null when the slot could not be
 * read). Kind 4 cross-fades the bitmap into the back one of the tile's two stacked photo views,
 * clears the loading flag, remembers the slot as the last one shown and posts the tile's
 * TileCycleRunnable again after the slideshow interval (at least 2 s), so the next slot follows. A
 * slot with no bitmap is skipped the same way, without a change on screen. Other kinds do nothing.
 */
package app.runnables;

import android.graphics.Bitmap;
import android.widget.ImageView;

import app.carlink.media.SlideshowImages;
import app.ui.CarLinkBindingActivity;
import app.ui.FadeOutRunnable;
import app.ui.TileCycleRunnable;

import com.obtevan.myandroidauto.PhoneDashActivity;

public final class BitmapUpdater implements Runnable {
    public final CarLinkBindingActivity activity;
    public final int index;
    public final Bitmap bitmap;
    public final TileCycleRunnable callback;
    public final int kind;

    public BitmapUpdater(CarLinkBindingActivity activity, int index, Bitmap bitmap, TileCycleRunnable callback, int kind) {
        this.activity = activity;
        this.index = index;
        this.bitmap = bitmap;
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 4: {
                PhoneDashActivity dash = (PhoneDashActivity) activity;
                // A load that ends after the dashboard closed changes nothing and posts nothing.
                if (dash.isDestroyed()) {
                    return;
                }
                dash.tilesBreached = false;
                dash.lastSelectedIndex = index;
                if (bitmap != null) {
                    ImageView[] views = dash.photoViews;
                    ImageView incoming = views[1 - dash.photoLayer];
                    ImageView outgoing = views[dash.photoLayer];
                    incoming.animate().cancel();
                    incoming.setImageBitmap(bitmap);
                    incoming.animate().alpha(1.0f).setDuration(700L).start();
                    // The old picture is cleared only once it has faded out.
                    outgoing.animate().alpha(0.0f).setDuration(700L).withEndAction(new FadeOutRunnable(outgoing, 1)).start();
                    dash.photoLayer = 1 - dash.photoLayer;
                }
                dash.handler.postDelayed(callback, Math.max(2, SlideshowImages.INSTANCE.getInterval(dash)) * 1000L);
                return;
            }
            default:
                return;
        }
    }
}
