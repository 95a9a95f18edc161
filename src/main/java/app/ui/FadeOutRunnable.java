/*
 * Last step of an image crossfade: it makes the outgoing ImageView fully transparent and then
 * removes its drawable. Both modes do the same work.
 */
package app.ui;

import android.widget.ImageView;

import kotlin.jvm.internal.Intrinsics;

public final class FadeOutRunnable implements Runnable {
    public final int mode;
    public final ImageView view;

    public FadeOutRunnable(ImageView view, int mode) {
        this.mode = mode;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                Intrinsics.checkNotNullParameter(view, "$outgoing");
                view.setAlpha(0.0f);
                // Removes the view's reference to the old image once the image can no longer be
                // seen.
                view.setImageDrawable(null);
                return;
            default:
                Intrinsics.checkNotNullParameter(view, "$outgoing");
                view.setAlpha(0.0f);
                view.setImageDrawable(null);
                return;
        }
    }
}
