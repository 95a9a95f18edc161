/*
 * Watches the default display and restarts the mirror's encoder when the phone turns between
 * portrait and landscape while mirroring.
 */
package app.carlink.media;

import android.hardware.display.DisplayManager;
import android.util.Log;

import tuples.Pair2;

public final class RotationListener implements DisplayManager.DisplayListener {
    public final ScreenMirror mirror;

    public RotationListener(ScreenMirror screenMirror) {
        this.mirror = screenMirror;
    }

    @Override
    public final void onDisplayChanged(int displayId) {
        // Only display 0 is handled; changes to other displays are ignored.
        if (displayId == 0) {
            if (!this.mirror.mirroring) {
                return;
            }
            Pair2 displaySize = this.mirror.getDisplaySize();
            int width = ((Number) displaySize.first).intValue();
            int height = ((Number) displaySize.second).intValue();

            boolean isLandscape = width > height;
            boolean isEncoderLandscape = this.mirror.sourceWidth > this.mirror.sourceHeight;

            // Size changes that keep the same orientation do not restart the encoder; only a
            // switch between landscape and portrait does, comparing the new size with the
            // encoder's source size.
            if (isLandscape == isEncoderLandscape) {
                return;
            }
            Log.i("ScreenMirror", "Phone turned: " + width + "x" + height);
            this.mirror.restartEncoder(width, height);
        }
    }

    @Override
    public final void onDisplayAdded(int displayId) {
    }

    @Override
    public final void onDisplayRemoved(int displayId) {
    }
}
