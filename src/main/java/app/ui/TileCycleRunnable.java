/*
 * Runnables that post themselves again on the PhoneDashActivity handler. Mode 0 rotates the OBD
 * card every four seconds when the link session reports at least two tiles and the map is
 * untouched, sliding the card in from alternating sides. The other mode paces photo loading. It
 * waits in one-second steps while tilesBreached is set, or while auto-centering holds a selection.
 * Otherwise it starts a ThumbnailLoader thread for the next index and passes itself to that loader.
 */
package app.ui;

import android.view.View;

import com.obtevan.myandroidauto.PhoneDashActivity;

import org.json.JSONArray;

import app.carlink.media.CarSession;
import app.carlink.media.SlideshowImages;
import kotlin.jvm.internal.Intrinsics;

public final class TileCycleRunnable implements Runnable {
    public final int mode;
    public final PhoneDashActivity activity;

    public TileCycleRunnable(PhoneDashActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // Posted again before any check, so the four-second cycle continues even on runs
                // that end early with no session or too few tiles.
                activity.handler.postDelayed(this, 4000);
                int tileCount = 0;
                CarSession state = activity.getLinkState();
                if (state != null) {
                    JSONArray tiles = state.getObdState().optJSONArray("tiles");
                    tileCount = tiles != null ? tiles.length() : 0;
                }
                if (tileCount >= 2 && !activity.mapTouched) {
                    activity.obdIndex++;
                    activity.updateObdCard();
                    // Even indices slide in from the right and odd ones from the left. The card is
                    // shifted by one full width, positive or negative, and then animated back to 0
                    // over 450 ms.
                    float dir = (float) (activity.obdIndex % 2 == 0 ? 1 : -1);
                    View view = activity.obdCard;
                    if (view != null) {
                        if (view != null) {
                            view.setTranslationX(dir * view.getWidth());
                            view = activity.obdCard;
                            if (view != null) {
                                view.animate().translationX(0).setDuration(450).start();
                                return;
                            }
                        }
                        Intrinsics.throwUninitializedPropertyAccessException("obdCard");
                        throw null;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("obdCard");
                        throw null;
                    }
                }
                return;
            default:
                // tilesBreached is set just before a loader thread starts, so while it stays set
                // this branch only waits and checks again after one second.
                if (activity.tilesBreached || (activity.autoCentered && activity.lastSelectedIndex >= 0)) {
                    activity.handler.postDelayed(this, 1000);
                } else {
                    // When the slideshow base URL is empty, no load starts and nothing is posted,
                    // so the chain stops here until something posts this runnable again.
                    if (SlideshowImages.getBaseUrl(activity).length() != 0) {
                        int target = activity.lastSelectedIndex + 1;
                        // The requested width is half the screen width, with a floor of 400
                        // pixels: a 1080-pixel-wide screen asks for 540 and a 720-pixel one asks
                        // for 400.
                        int targetWidth = activity.getResources().getDisplayMetrics().widthPixels / 2;
                        if (targetWidth < 400) {
                            targetWidth = 400;
                        }
                        activity.tilesBreached = true;
                        new Thread(new ThumbnailLoader(activity, target, targetWidth, this)).start();
                    }
                }
                return;
        }
    }
}
