/*
 * Slideshow work for a worker thread, chosen by kind. Kind 4 re-reads the slideshow folder after
 * its settings changed (MultiDialogClickListener, once the saved state is reset), so the car and
 * the phone dashboard get the new pictures; a folder that cannot be read is noted in
 * SlideshowImages.lastError by the refresh itself. Other kinds do nothing.
 */
package app.photos;

import android.content.Context;

import app.carlink.media.SlideshowImages;

public final class PhotoWorker implements Runnable {
    public final Context context;
    public final int kind;

    public PhotoWorker(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 4:
                SlideshowImages.INSTANCE.refresh(this.context.getApplicationContext());
                return;
            default:
                return;
        }
    }
}
