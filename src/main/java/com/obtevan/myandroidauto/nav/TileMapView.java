/*
 * Shows a tile map through a MapView renderer and turns touch gestures into map changes. Size and
 * drawing go straight to the renderer. onTouchEvent feeds each event to a ScaleGestureDetector,
 * turns the bearing from the angle between two fingers, and pans the center with one finger. Each
 * gesture starts only past a threshold of 12 degrees or 12 pixels, and its onUserRotate or
 * onUserPan callback fires once at that start.
 */
package com.obtevan.myandroidauto.nav;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function3;

import app.ui.ActivityAction;

import app.geo.LatLng;
import app.geo.MapView;
import app.geo.OsmTileSource;
import app.geo.TileCache;
import app.geo.ZoomGestureListener;

import com.obtevan.myandroidauto.nav.Geo;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public final class TileMapView extends View {
    public final MapView renderer;
    public final ScaleGestureDetector scaleDetector;
    public float lastTouchX;
    public float lastTouchY;
    public boolean panning;
    public boolean multiTouch;

    public float lastAngle;
    public boolean rotating;
    /**
     * The field is volatile, so a URL set on one thread is visible to threads that read it later.
     */
    public volatile Function3 tileUrl;
    public Function0 onUserPan;
    public Function0 onUserRotate;

    public TileMapView(Context context, AttributeSet set) {
        super(context, set);
        // Reading the static flag loads TileCache before the renderer is built
        boolean initialized = TileCache.nightMode;
        this.tileUrl = OsmTileSource.TILE_URL;
        this.renderer = new MapView((z, x, y) -> tileUrl.invoke(z, x, y), new ActivityAction(4, this), context);
        this.scaleDetector = new ScaleGestureDetector(context, new ZoomGestureListener(this));
    }

    public final Function3 getTileUrl() {
        return this.tileUrl;
    }

    public final void setTileUrl(Function3 url) {
        this.tileUrl = url;
    }

    public final MapView getRenderer() {
        return this.renderer;
    }

    public final Function0 getOnUserPan() {
        return this.onUserPan;
    }

    public final void setOnUserPan(Function0 listener) {
        this.onUserPan = listener;
    }

    public final Function0 getOnUserRotate() {
        return this.onUserRotate;
    }

    public final void setOnUserRotate(Function0 listener) {
        this.onUserRotate = listener;
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        this.renderer.width = w;
        this.renderer.height = h;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        this.renderer.draw(canvas);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        float angle, delta;

        // Every event reaches the scale detector first, so pinch zoom can run alongside rotation.
        scaleDetector.onTouchEvent(event);

        if (event.getPointerCount() >= 2) {
            angle = (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:

                    // Angle change since the last event, folded into [-180, 180)
                    delta = ((angle - lastAngle) % 360f + 540f) % 360f - 180f;
                    // With lastAngle 170 and angle -170, delta is 20, not -340. Until rotation
                    // starts, a turn of more than 12 degrees only sets rotating and resets
                    // lastAngle, so those first degrees never move the bearing.
                    if (rotating) {
                        // The bearing stays in [0, 360): a bearing of 5 with delta 20 gives -15,
                        // and the double modulo turns that into 345.
                        renderer.bearing = ((renderer.bearing - delta) % 360f + 360f) % 360f;
                        lastAngle = angle;
                        invalidate();
                    } else if (Math.abs(delta) > 12f) {
                        rotating = true;
                        lastAngle = angle;
                        if (null != onUserRotate) {
                            onUserRotate.invoke();
                        }
                    }

                    break;
                case MotionEvent.ACTION_POINTER_DOWN:

                    lastAngle = angle;
                    rotating = false;
                    break;
            }
        }
        // After a scale gesture or a second pointer, multiTouch stays true until the next
        // ACTION_DOWN, so lifting one finger does not turn the rest of the gesture into a pan.
        if (scaleDetector.isInProgress() || event.getPointerCount() > 1) {
            multiTouch = true;
            return true;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:

                if (multiTouch) break;
                // Each delta is the last position minus the current one, so the center moves
                // opposite the finger and the map follows it. lastTouch is not updated before
                // panning starts, so the threshold on |dx|+|dy| is measured from the down point: 8
                // and -5 give 13, which starts a pan.
                float dx = lastTouchX - event.getX();
                float dy = lastTouchY - event.getY();
                if (panning || (Math.abs(dx) + Math.abs(dy)) > 12f) {
                    if (!panning && null != onUserPan) onUserPan.invoke();
                    panning = true;
                    // Rotate the drag into map space and move the center in world pixels
                    double rad = Math.toRadians(renderer.bearing);
                    double mx = dx * Math.cos(rad) - dy * Math.sin(rad);
                    double my = dx * Math.sin(rad) + dy * Math.cos(rad);
                    double wx = Geo.INSTANCE.worldX(renderer.center.lon, renderer.zoom) + mx;
                    double wy = Geo.INSTANCE.worldY(renderer.center.lat, renderer.zoom) + my;
                    double n = Math.PI;
                    // This is the inverse Web Mercator with 256-pixel tiles. At zoom 0, wx 128
                    // gives longitude 0, and wy 128 gives sinh(0), so latitude 0.
                    renderer.center = new LatLng(
                            Math.toDegrees(
                                    Math.atan(Math.sinh(n - (2.0 * n * wy) / (256 * Math.pow(2, renderer.zoom))))
                            ),
                            (wx) / (256 * Math.pow(2, renderer.zoom)) * 360 - 180);
                    lastTouchX = event.getX();
                    lastTouchY = event.getY();
                    invalidate();
                    return true;
                }

                break;
            case MotionEvent.ACTION_DOWN:

                lastTouchX = event.getX();
                lastTouchY = event.getY();
                panning = false;
                multiTouch = false;
                break;
        }

        // Returning true for every event, including ACTION_DOWN, keeps the rest of the gesture
        // coming to this view.
        return true;


    }
}
