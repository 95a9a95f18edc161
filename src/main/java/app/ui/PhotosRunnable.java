/*
 * Delayed jobs for the photos screen chosen by kind: fade out the close button, advance to the
 * next photo, or hide and release the splash image. Each job reads a lateinit view on the
 * activity, so it must run after those views are set up.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;

import com.obtevan.myandroidauto.PhotosActivity;

import kotlin.jvm.internal.Intrinsics;

public final class PhotosRunnable implements Runnable {
    public final int kind;
    public final PhotosActivity activity;

    public PhotosRunnable(PhotosActivity photosActivity, int i) {
        this.kind = i;
        this.activity = photosActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        PhotosActivity photosActivity = this.activity;
        switch (this.kind) {
            case 0:
                int instance = PhotosActivity.INSTANCE;
                Intrinsics.checkNotNullParameter(photosActivity, "this$0");
                View view = photosActivity.closeButton;
                if (view == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("close");
                    view = null;
                }
                // The view only goes transparent over 400 ms; it stays laid out and can still
                // receive clicks.
                view.animate().alpha(0.0f).setDuration(400L).start();
                break;
            case 1:
                int instance2 = PhotosActivity.INSTANCE;
                Intrinsics.checkNotNullParameter(photosActivity, "this$0");
                // Kind 1 only advances the slideshow; any scheduling of the following photo is
                // left to loadNextPhoto.
                photosActivity.loadNextPhoto();
                break;
            default:
                int instance3 = PhotosActivity.INSTANCE;
                Intrinsics.checkNotNullParameter(photosActivity, "this$0");
                ImageView imageView = photosActivity.backgroundView;
                if (imageView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("splash");
                    imageView = null;
                }
                // The value 8 is View.GONE, so the splash stops taking layout space as well as
                // becoming invisible.
                imageView.setVisibility(8);
                ImageView imageView2 = photosActivity.backgroundView;
                if (imageView2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("splash");
                    imageView2 = null;
                }
                // Clearing the drawable drops the view's reference to its image, so the bitmap can
                // be freed while the hidden view remains.
                imageView2.setImageDrawable(null);
                break;
        }
    }
}
