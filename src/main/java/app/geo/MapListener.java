/*
 * Pairs a map screen with the car app's surface and pan-mode listener interfaces; the constructor
 * only stores the screen.
 */
package app.geo;

import androidx.car.app.SurfaceCallback;
import androidx.car.app.navigation.model.PanModeListener;

import com.obtevan.myandroidauto.nav.MapScreen;

public final class MapListener implements SurfaceCallback, PanModeListener {
    public final MapScreen screen;

    public MapListener(MapScreen mapScreen) {
        this.screen = mapScreen;
    }

    @Override
    public void onPanModeChanged(boolean isInPanMode) {
    }


}
