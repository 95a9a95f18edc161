/*
 * Click handler for the photos screen: kind 0 closes the activity, and any other kind makes its
 * close button visible again.
 */
package app.ui;

import android.view.View;

import com.obtevan.myandroidauto.PhotosActivity;

import kotlin.jvm.internal.Intrinsics;

public final class PhotosClickListener implements View.OnClickListener {
    public final int kind;
    public final PhotosActivity activity;

    public PhotosClickListener(PhotosActivity photosActivity, int i) {
        this.kind = i;
        this.activity = photosActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        PhotosActivity photosActivity = this.activity;
        // Only 0 finishes the activity; every other value, including negatives, calls
        // showCloseButton.
        switch (this.kind) {
            case 0:
                int instance = PhotosActivity.INSTANCE;
                Intrinsics.checkNotNullParameter(photosActivity, "this$0");
                photosActivity.finish();
                break;
            default:
                int instance2 = PhotosActivity.INSTANCE;
                Intrinsics.checkNotNullParameter(photosActivity, "this$0");
                photosActivity.showCloseButton();
                break;
        }
    }
}
