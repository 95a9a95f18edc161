/*
 * Stand-in for androidx.car.app's SurfaceCallback: what the app is told about the car's map surface (given,
 * resized, taken away) and about the user's pan and zoom gestures on it. Every method has an empty default.
 */
package androidx.car.app;

import android.graphics.Rect;

public interface SurfaceCallback {
    default void onSurfaceAvailable(SurfaceContainer surfaceContainer) {
    }

    default void onVisibleAreaChanged(Rect visibleArea) {
    }

    default void onStableAreaChanged(Rect stableArea) {
    }

    default void onSurfaceDestroyed(SurfaceContainer surfaceContainer) {
    }

    default void onScroll(float distanceX, float distanceY) {
    }

    default void onFling(float velocityX, float velocityY) {
    }

    default void onScale(float focusX, float focusY, float scaleFactor) {
    }
}
