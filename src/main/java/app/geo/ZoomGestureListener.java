/*
 * Turns pinch gestures into whole zoom steps on the map renderer and keeps the leftover scale as a
 * visual stretch. onScale changes zoom by one each time the running scale crosses about √2 or
 * 1/√2, halving or doubling the scale each time, and then clamps the rest. onScaleEnd resets the
 * scale to 1.
 */
package app.geo;

import android.view.ScaleGestureDetector;

import com.obtevan.myandroidauto.nav.TileMapView;

/**
 * Pinch-zoom gesture support: accumulates scale factor and converts to an
 * integer zoom delta, then clamps zoom to valid tile range [3..18].
 */
public final class ZoomGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    public final TileMapView mapView;

    public ZoomGestureListener(TileMapView mapView) {
        this.mapView = mapView;
    }

    @Override
    public final boolean onScale(ScaleGestureDetector detector) {
        TileMapView tileMapView = this.mapView;
        MapView renderer = tileMapView.getRenderer();
        // Example: a scale of 1.0 times a factor of 1.5 gives 1.5, so zoom 12 becomes 13 and the
        // scale becomes 0.75.
        float newScale = renderer.scale * detector.getScaleFactor();

        // Accumulate scale factor into integer zoom delta
        while (newScale >= 1.41f && renderer.zoom < 18) {
            renderer.zoom += 1;
            newScale /= 2.0f;
        }
        while (newScale <= 0.71f && renderer.zoom > 3) {
            renderer.zoom -= 1;
            newScale *= 2.0f;
        }

        // Clamp the visual scale; at a zoom limit it cannot go past 1 in that direction.
        float maxScale = (renderer.zoom >= 18) ? 1f : 1.41f;
        float minScale = (renderer.zoom <= 3) ? 1f : 0.71f;
        // At zoom 18 a scale of 1.3 is cut to 1, and at zoom 3 a scale of 0.8 is raised to 1.
        renderer.scale = Math.min(Math.max(newScale, minScale), maxScale);

        tileMapView.invalidate();
        return true;
    }

    @Override
    public final void onScaleEnd(ScaleGestureDetector detector) {
        TileMapView tileMapView = this.mapView;
        tileMapView.getRenderer().scale = 1f;
        tileMapView.invalidate();
    }
}
