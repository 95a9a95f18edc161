/*
 * Renders one map frame onto a Canvas: background tiles at the current zoom, alternative routes,
 * the active route split into colored segments, a destination circle, the current position with an
 * optional heading arrow, and an attribution label. Callers set the shared state fields (center,
 * zoom, scale, bearing, route data, positions) first; draw reads them all, and fitToPoints only
 * sets center and zoom for a later draw. Tiles not in the tile cache's memory are queued for
 * background loading, and a cropped lower-zoom tile is shown in the meantime. Projection uses a
 * Web Mercator world of 256-pixel tiles.
 */
package app.geo;

import app.ui.ActivityAction;
import com.obtevan.myandroidauto.nav.Geo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Surface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

/**
 * Draws a slippy map: background map tiles plus route polylines, a destination
 * marker and the current position with a heading arrow.
 * Tiles load asynchronously; if a tile is missing, a lower-zoom parent tile
 * is stretched over the area instead.
 */
public final class MapView {

    /**
     * Outer and inner stroke colors for route segments. Draw picks pair number segmentIndex modulo
     * the list size, so with these seven pairs the eighth segment reuses the first pair.
     */
    public static final List ROUTE_COLORS = ArraysKt.asList(new Pair[]{new Pair(-15053425, -11890462), new Pair(-7386624, -26624), new Pair(-14983648, -11751600), new Pair(-11922292, -5552196), new Pair(-7860657, -1023342), new Pair(-16752540, -14235942), new Pair(-8429568, -10929)});
    /**
     * Optional sub-area to lay out in. When it is null or empty, draw and fitToPoints use the
     * whole width by height surface instead.
     */
    public Rect viewport;
    public int width;
    public int height;
    /**
     * Fraction of the layout height where the map center sits. At 0.5 it is halfway down, and
     * rotation and scaling both pivot on that point.
     */
    public final float anchorY;
    public final ActivityAction onTileLoaded;

    public final TileCache tileLoader;

    public LatLng center;
    public int zoom;
    public float scale;
    public float bearing;
    public List route;
    /**
     * Iterable of Number route indices where a new colored route segment begins. In draw, values
     * outside the route's range are dropped and repeats are merged.
     */
    public Object pathIndices;
    public Float heading;
    public LatLng carPosition;
    public LatLng destination;
    /**
     * List of point lists drawn as alternative routes under the active route. The list identical
     * to route is skipped, so the active route is not drawn twice.
     */
    public Object routeLists;
    public boolean nightMode;
    public final Paint routePaint;
    public final Paint altRoutePaint;
    public final Paint arrowPaint;
    public final Paint outlinePaint;
    public final Paint destinationPaint;
    public final Paint textPaint;
    public final Paint labelPaint;
    public final String attribution;
    public final Path arrowPath;
    public final Paint bitmapPaint;
    public final Rect srcRect;
    public final RectF dstRect;
    /**
     * Zoom at which routeXs and routeYs were projected. Starting at -1 makes the first route drawn
     * at any non-negative zoom get projected.
     */
    public int cachedZoom;

    public List lastRoute;
    /**
     * World-pixel projections of lastRoute's points at cachedZoom, one entry per point. They are
     * reused across frames until the route reference or the zoom changes.
     */
    public double[] routeXs;
    public double[] routeYs;
    /**
     * Reused segment buffer for the active route, holding four floats (x0, y0, x1, y1) per
     * segment. It doubles when full and never shrinks.
     */
    public float[] lineBuffer;

    public final Paint casingPaint;
    public final Paint highlightPaint;
    public Surface surface;

    /**
     * Sets a default view of latitude 0, longitude 0 at zoom 15, with no rotation and no scaling.
     * Every Paint is built once here so frames reuse them. Paint flag 1 turns on anti-aliasing,
     * and flag 2 turns on bitmap filtering for stretched tiles.
     */
    public MapView(Function3 tileUrl, ActivityAction onTileLoaded, Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(tileUrl, "tileUrl");
        this.onTileLoaded = onTileLoaded;
        this.tileLoader = new TileCache(tileUrl, new ActivityAction(3, this), context);
        this.center = new LatLng(0.0, 0.0);
        this.zoom = 15;
        this.anchorY = 0.5f;
        this.scale = 1.0f;
        // Both start as empty lists so draw can iterate them without null checks.
        this.routeLists = pathIndices = EmptyList.INSTANCE;
        Paint paint = new Paint(1);
        paint.setColor(-15053425);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(14.0f);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        this.routePaint = paint;
        // Copies routePaint's stroke style, joins and caps. Drawn narrower on top of routePaint,
        // each route segment shows as an inner line edged by the wider outer color.
        Paint paint2 = new Paint(paint);
        paint2.setColor(-11890462);
        paint2.setStrokeWidth(8.0f);
        this.altRoutePaint = paint2;
        Paint paint3 = new Paint(1);
        paint3.setColor(-14776091);
        this.arrowPaint = paint3;
        Paint paint4 = new Paint(1);
        paint4.setColor(-1);
        paint4.setStyle(Paint.Style.STROKE);
        paint4.setStrokeWidth(4.0f);
        this.outlinePaint = paint4;
        Paint paint5 = new Paint(1);
        paint5.setColor(-2937041);
        this.destinationPaint = paint5;
        Paint paint6 = new Paint(1);
        paint6.setColor(-13421773);
        paint6.setTextSize(22.0f);
        this.textPaint = paint6;
        Paint paint7 = new Paint();
        paint7.setColor(-1275068417);
        this.labelPaint = paint7;
        String attribution = context.getString(2131362059);
        Intrinsics.checkNotNullExpressionValue(attribution, "getString(...)");
        this.attribution = attribution;
        this.arrowPath = new Path();
        this.bitmapPaint = new Paint(2);
        this.srcRect = new Rect();
        this.dstRect = new RectF();
        this.cachedZoom = -1;
        this.routeXs = new double[0];
        this.routeYs = new double[0];
        this.lineBuffer = new float[256];
        // Alternative routes use the same two-pass look: the 12-pixel casing stroke first, then
        // the 7-pixel highlight over it.
        Paint paint8 = new Paint(paint);
        paint8.setColor(-9733496);
        paint8.setStrokeWidth(12.0f);
        this.casingPaint = paint8;
        Paint paint9 = new Paint(paint);
        paint9.setColor(-5326396);
        paint9.setStrokeWidth(7.0f);
        this.highlightPaint = paint9;

    }

    /**
     * Sets center to the midpoint of the points' latitude and longitude bounds. It then picks the
     * highest zoom, from 17 down to 3, at which their projected extent fits within 80 percent of
     * the layout area on both axes. An empty list leaves center and zoom unchanged.
     */
    public final void fitToPoints(ArrayList points) {
        Iterator it;
        Intrinsics.checkNotNullParameter(points, "points");
        if (points.isEmpty()) {
            return;
        }
        Rect rect = this.viewport;
        if (rect == null || rect.isEmpty()) {
            rect = new Rect(0, 0, this.width, this.height);
        }
        // Each of the four passes starts from the first point, so a single point gives equal min
        // and max and the bounds collapse onto it.
        double min = ((LatLng) points.iterator().next()).lat;
        it = points.iterator();
        while (it.hasNext()) {
            min = Math.min(min, ((LatLng) it.next()).lat);
        }
        double max = ((LatLng) points.iterator().next()).lat;
        it = points.iterator();
        while (it.hasNext()) {
            max = Math.max(max, ((LatLng) it.next()).lat);
        }
        double min2 = ((LatLng) points.iterator().next()).lon;
        it = points.iterator();
        while (it.hasNext()) {
            min2 = Math.min(min2, ((LatLng) it.next()).lon);
        }
        double max2 = ((LatLng) points.iterator().next()).lon;
        it = points.iterator();
        while (it.hasNext()) {
            max2 = Math.max(max2, ((LatLng) it.next()).lon);
        }
        // The midpoint is taken in degrees, not in projected pixels, so away from the equator it
        // sits slightly off the projected middle of the box.
        this.center = new LatLng((min + max)/2, (min2 + max2)/2);
        // The y span is taken as south minus north, matching latToY, where y grows southward.
        // Example: in a 1000 by 600 area the span must be at most 800 by 480 pixels. If nothing
        // fits down to zoom 3, zoom stays at 3.
        for (int z = 17; z > 2; z--) {
            if (Geo.INSTANCE.worldX(max2, z) - Geo.INSTANCE.worldX(min2, z) <= rect.width() * 0.8 && Geo.INSTANCE.worldY(min, z) - Geo.INSTANCE.worldY(max, z) <= rect.height() * 0.8) {
                this.zoom = z;
                return;
            }
        }
        this.zoom = 3;
    }

    /**
     * Draws one frame from the current state fields. A canvas save and restore bracket every map
     * layer, so rotation and scale apply to them but not to the attribution label.
     */
    public final void draw(Canvas canvas) {
        float viewTop;
        Rect rect = this.viewport;
        if (rect == null || rect.isEmpty()) {
            rect = new Rect(0, 0, this.width, this.height);
        }
        // Number of tiles per axis at this zoom, for example 32768 at zoom 15. It is used to wrap
        // tile columns and to reject rows above or below the world.
        int tileCount = 1 << this.zoom;
        float exactCenterX = rect.exactCenterX();
        viewTop = rect.top;
        // Anchor point: horizontally the center of the area, vertically anchorY of the way down
        // it. For example, an area spanning y 0 to 600 gives 300.
        float height = (rect.height() * this.anchorY) + viewTop;

        // Offsets that turn world pixels into screen pixels, rounded to whole pixels so tile edges
        // land on pixel boundaries. Example: a center at world x 1000.4 with a screen anchor at
        // 400 gives floor(-600.4 + 0.5) = -600.
        double centerX = Math.floor((exactCenterX - Geo.INSTANCE.worldX(this.center.lon, this.zoom)) + 0.5d);
        double centerY = Math.floor((height - Geo.INSTANCE.worldY(this.center.lat, this.zoom)) + 0.5d);
        canvas.drawColor(this.nightMode ? -15460581 : -1514276);
        // With neither a position nor a route there is nothing to place. Only the background color
        // and the attribution are drawn, and no tiles are requested. The canvas has not been saved
        // yet, so no restore is needed.
        if (this.carPosition == null && this.route == null) {
            drawAttribution(canvas, rect);
            return;
        }

        double radians = Math.toRadians(this.bearing);
        double bearingCos = Math.cos(radians);
        double bearingSin = Math.sin(radians);
        double scaleRatio = 1.0 / ((double) this.scale);

        // Bounds of the visible area in world pixels, with rotation and scale undone
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        // Bits 0 and 1 of corner choose the x and y edge of the full surface. Each corner's offset
        // from the anchor is rotated by the bearing and divided by scale, giving the untransformed
        // point that the rotated, scaled canvas shows at that corner.
        for (int corner = 0; corner < 4; corner++) {
            double dx = ((corner & 1) == 0 ? 0.0d : this.width) - exactCenterX;
            double dy = ((corner & 2) == 0 ? 0.0d : this.height) - height;
            double x = ((dx * bearingCos) - (dy * bearingSin)) * scaleRatio + exactCenterX;
            double y = ((dy * bearingCos) + (dx * bearingSin)) * scaleRatio + height;
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
        }

        // Rotation and scale pivot on the anchor, so the center location stays fixed on screen.
        canvas.save();
        if (this.bearing != 0.0f) {
            canvas.rotate(-this.bearing, exactCenterX, height);
        }
        if (this.scale != 1.0f) {
            float currentScale = this.scale;
            canvas.scale(currentScale, currentScale, exactCenterX, height);
        }
        // Visible bounds in world pixels at this zoom, used both to choose tiles and to cull line
        // segments.
        double visibleMinX = minX - centerX;
        double visibleMaxX = maxX - centerX;
        double visibleMinY = minY - centerY;
        double visibleMaxY = maxY - centerY;
        // Tile indices covering the bounds. Floor keeps negative positions correct: -300 maps to
        // tile -2, where a plain int cast would give -1.
        int startTileX = (int) Math.floor(visibleMinX / 256);
        int endTileX   = (int) Math.floor(visibleMaxX / 256);
        int startTileY = (int) Math.floor(visibleMinY / 256);
        int endTileY   = (int) Math.floor(visibleMaxY / 256);

        for (int ty = startTileY; ty <= endTileY; ty++) {
            if (ty >= 0 && ty < tileCount) {
                float top = (float) ((ty * 256) + centerY);
                float bottom = (float) (((ty + 1) * 256) + centerY);
                for (int tx = startTileX; tx <= endTileX; tx++) {
                    // Columns wrap so the world repeats horizontally; for example, tx -1 with 4
                    // tiles becomes 3. Rows outside 0 to tileCount - 1 are skipped instead.
                    int wrappedTileX = (((tx % tileCount) + tileCount) % tileCount);
                    float left = (float) ((tx * 256) + centerX);
                    float right = (float) (((tx + 1) * 256) + centerX);
                    this.dstRect.set(left, top, right, bottom);

                    TileCache tileCache = this.tileLoader;
                    int currentZoom = this.zoom;

                    // The cache key is mode, zoom, column and row joined by slashes. The
                    // parent-tile lookups below build keys in the same format.
                    String tileCacheKey = tileCache.style + "/" + currentZoom + "/" + wrappedTileX + "/" + ty;
                    Bitmap tileMemory = (Bitmap) tileCache.memoryCache.get(tileCacheKey);
                    if (tileMemory == null) {
                        boolean needsDownload = false;
                        HashSet hashSet = tileCache.inProgress;
                        // The inProgress lock covers the expiry check and the add together. A key
                        // with an unexpired expiry entry is not requested. Add returns false for a
                        // key already in the set, so the same key is not submitted again while it
                        // remains there.
                        synchronized (hashSet) {
                            Long expiry = (Long) tileCache.expiry.get(tileCacheKey);
                            if (expiry == null || System.currentTimeMillis() >= expiry.longValue()) {
                                needsDownload = tileCache.inProgress.add(tileCacheKey);
                            }
                        }
                        if (needsDownload) {
                            tileCache.executor.execute(new TileLoadTask(tileCache, tileCacheKey, currentZoom, wrappedTileX, ty));
                        }
                        tileMemory = null;
                    }

                    if (tileMemory != null) {
                        canvas.drawBitmap(tileMemory, (Rect) null, this.dstRect, this.bitmapPaint);
                    } else {
                        // Fall back to a cached lower-zoom tile, scaled up
                        for (int zoomShift = 1; zoomShift < 3; zoomShift++) {
                            // Tries the parent tile one level up, then two. Example for tile (10,
                            // 7): shift 1 uses parent (5, 3) and crops the 128-pixel quarter at
                            // (0, 128); shift 2 uses parent (2, 1) and crops the 64-pixel piece at
                            // (128, 192). Only tiles already in memory are used, and no parent
                            // load is queued.
                            int parentZoom = this.zoom - zoomShift;
                            if (parentZoom < 0) {
                                break;
                            }
                            TileCache tileCache2 = this.tileLoader;
                            Bitmap drawableTile = (Bitmap) tileCache2.memoryCache.get(tileCache2.style + "/" + parentZoom + "/" + (wrappedTileX >> zoomShift) + "/" + (ty >> zoomShift));
                            if (drawableTile != null) {
                                int partSize = 256 >> zoomShift;
                                int mask = (1 << zoomShift) - 1;
                                int srcLeft = (mask & wrappedTileX) * partSize;
                                int srcTop = (mask & ty) * partSize;
                                this.srcRect.set(srcLeft, srcTop, srcLeft + partSize, srcTop + partSize);
                                canvas.drawBitmap(drawableTile, this.srcRect, this.dstRect, this.bitmapPaint);
                                break;
                            }
                        }
                    }
                }

            }
        }

        // For alternative routes, all coordinates are projected through MapKt on every frame. Kept
        // segments go into a fresh buffer, which is stroked with casingPaint and then
        // highlightPaint.
        Iterator it = ((List) this.routeLists).iterator();
        while (it.hasNext()) {
            List latLngList = (List) it.next();
            // A list with fewer than two points forms no segment. The list that is also the active
            // route is drawn later, with segment colors instead.
            if (latLngList.size() >= 2 && latLngList != this.route) {
                Paint paint = this.casingPaint;
                double strokeWidth = (double) paint.getStrokeWidth();
                float[] points = new float[256];
                double prevX = Geo.INSTANCE.worldX(((LatLng) latLngList.get(0)).lon, this.zoom);
                double prevY = Geo.INSTANCE.worldY(((LatLng) latLngList.get(0)).lat, this.zoom);
                int listSize = latLngList.size();
                int floatCount = 0;
                for (int index = 1; index < listSize; index++) {
                    double nextX = Geo.INSTANCE.worldX(((LatLng) latLngList.get(index)).lon, this.zoom);
                    double nextY = Geo.INSTANCE.worldY(((LatLng) latLngList.get(index)).lat, this.zoom);
                    // A point closer than 2 pixels on both axes to the last kept point is skipped,
                    // which thins dense lines. The final point always passes this test so the line
                    // reaches its end, and prev only advances to points that pass.
                    if (index >= latLngList.size() - 1 || !(Math.abs(nextX - prevX) < 2.0d) || !(Math.abs(nextY - prevY) < 2.0d)) {
                        // Culls any segment whose bounding box, widened by the stroke width,
                        // misses the visible bounds. A culled segment still moves prev forward.
                        if (Math.max(prevX, nextX) >= visibleMinX - strokeWidth && Math.min(prevX, nextX) <= visibleMaxX + strokeWidth && Math.max(prevY, nextY) >= visibleMinY - strokeWidth && Math.min(prevY, nextY) <= visibleMaxY + strokeWidth) {
                            int newCount = floatCount + 4;
                            // Doubles the buffer when the next four floats would not fit; for
                            // example, it grows from 256 to 512 on the 65th segment.
                            if (newCount > points.length) {
                                float[] copyOf = Arrays.copyOf(points, points.length * 2);
                                Intrinsics.checkNotNullExpressionValue(copyOf, "copyOf(...)");
                                points = copyOf;
                            }
                            // Stored coordinates are screen pixels, that is, world pixels plus the
                            // center offsets.
                            points[floatCount] = (float) (prevX + centerX);
                            points[floatCount + 1] = (float) (prevY + centerY);
                            points[floatCount + 2] = (float) (nextX + centerX);
                            points[floatCount + 3] = (float) (nextY + centerY);
                            floatCount = newCount;
                        }
                        prevX = nextX;
                        prevY = nextY;
                    }
                }
                if (floatCount != 0) {
                    canvas.drawLines(points, 0, floatCount, paint);
                    canvas.drawLines(points, 0, floatCount, this.highlightPaint);
                }
            }
        }

        List list = this.route;
        // A route with fewer than two points is treated as absent.
        if (list == null || list.size() < 2) {
            list = null;
        }
        if (list != null) {
            // The projection is cached per list reference and zoom. Edits made to the same list
            // object are not reprojected until the reference or the zoom changes.
            if (list != this.lastRoute || this.zoom != this.cachedZoom) {
                this.lastRoute = list;
                this.cachedZoom = this.zoom;
                double[] xs = new double[list.size()];
                for (int index = 0; index < xs.length; index++) {
                    double lon = ((LatLng) list.get(index)).lon;
                    // Longitude maps linearly across 256 times 2^zoom pixels; for example,
                    // longitude 0 at zoom 0 gives x 128.
                    xs[index] = Math.pow(2.0, this.zoom) * 256 * ((lon + 180.0) / 360.0);
                }
                this.routeXs = xs;
                double[] ys = new double[list.size()];
                for (int index = 0; index < ys.length; index++) {
                    double lat = ((LatLng) list.get(index)).lat;
                    // Latitude is clamped to about ±85.05 degrees, where the square Mercator world
                    // ends, so the log stays finite. Latitude 0 gives mercatorY 0.5.
                    double latRadians = Math.toRadians(RangesKt.coerceIn(lat, -85.0511, 85.0511));
                    double tan = Math.tan(latRadians);
                    double mercatorY = (1.0 - Math.log(1.0 / Math.cos(latRadians) + tan) / Math.PI) / 2;
                    ys[index] = Math.pow(2.0, this.zoom) * 256 * mercatorY;
                }
                this.routeYs = ys;
            }
            Paint linePaint = this.routePaint;
            double strokeWidth2 = linePaint.getStrokeWidth();
            double boundLeft = visibleMinX - strokeWidth2;
            double boundRight = visibleMaxX + strokeWidth2;
            double boundTop = visibleMinY - strokeWidth2;
            double boundBottom = visibleMaxY + strokeWidth2;
            int lastIndex = this.routeXs.length - 1;
            // Segment starts are 1, plus the pathIndices values within 1 to lastIndex,
            // deduplicated and sorted. Example: 10 points with pathIndices [4, 12, 9, 4] give
            // starts [1, 4, 9], so the segments cover points 1–3, 4–8 and 9.
            List startIndices = CollectionsKt.listOf(1);
            Object indices = this.pathIndices;
            ArrayList validIndices = new ArrayList();
            for (Object value : (Iterable) indices) {
                int index = ((Number) value).intValue();
                if (1 <= index && index <= lastIndex) {
                    validIndices.add(value);
                }
            }
            List segmentStarts = CollectionsKt.sorted(CollectionsKt.toSet(CollectionsKt.plus(startIndices, CollectionsKt.toSet(validIndices))));

            int segmentIndex = 0;
            for (Object start : segmentStarts) {
                int nextSegmentIndex = segmentIndex + 1;
                int intValue = ((Number) start).intValue();
                // Each segment ends one before the next start, and the last segment ends at
                // lastIndex. An empty range is skipped but still advances segmentIndex.
                int segmentEnd = nextSegmentIndex < segmentStarts.size() ? ((Number) segmentStarts.get(nextSegmentIndex)).intValue() - 1 : lastIndex;
                if (segmentEnd >= intValue) {
                    // Drawing begins from the point before the segment start, so consecutive
                    // segments share a vertex and leave no gap.
                    double prevX = this.routeXs[intValue - 1];
                    double prevY = this.routeYs[intValue - 1];
                    int floatCount = 0;
                    if (intValue <= segmentEnd) {
                        while (true) {
                            double nextX = this.routeXs[intValue];
                            double nextY = this.routeYs[intValue];
                            // Uses the same 2-pixel thinning and widened-bounds culling as the
                            // alternative routes, with routePaint's width. The segment's end point
                            // always passes the thinning test.
                            if (intValue >= segmentEnd || !(Math.abs(nextX - prevX) < 2.0d) || !(Math.abs(nextY - prevY) < 2.0d)) {
                                if (Math.max(prevX, nextX) >= boundLeft && Math.min(prevX, nextX) <= boundRight && Math.max(prevY, nextY) >= boundTop && Math.min(prevY, nextY) <= boundBottom) {
                                    int newCount = floatCount + 4;
                                    if (newCount > this.lineBuffer.length) {
                                        float[] copyOf2 = Arrays.copyOf(this.lineBuffer, this.lineBuffer.length * 2);
                                        Intrinsics.checkNotNullExpressionValue(copyOf2, "copyOf(...)");
                                        this.lineBuffer = copyOf2;
                                    }
                                    this.lineBuffer[floatCount] = (float) (prevX + centerX);
                                    this.lineBuffer[floatCount + 1] = (float) (prevY + centerY);
                                    this.lineBuffer[floatCount + 2] = (float) (nextX + centerX);
                                    this.lineBuffer[floatCount + 3] = (float) (nextY + centerY);
                                    floatCount = newCount;
                                }
                                prevX = nextX;
                                prevY = nextY;
                            }
                            // The exit check comes after the body, so the end point itself is
                            // processed before the loop stops.
                            if (intValue == segmentEnd) {
                                break;
                            }
                            intValue++;
                        }
                    }
                    if (floatCount != 0) {

                        // Colors follow the segment's position in the sorted start list, whether
                        // or not earlier segments were visible.
                        Pair pair = (Pair) ROUTE_COLORS.get(segmentIndex % ROUTE_COLORS.size());
                        int fillColor = ((Number) pair.getFirst()).intValue();
                        int innerColor = ((Number) pair.getSecond()).intValue();
                        linePaint.setColor(fillColor);
                        this.altRoutePaint.setColor(innerColor);
                        canvas.drawLines(this.lineBuffer, 0, floatCount, linePaint);
                        canvas.drawLines(this.lineBuffer, 0, floatCount, this.altRoutePaint);
                    }
                }
                segmentIndex = nextSegmentIndex;
            }
            // Segments recolor the two shared paints, so both are set back to the first pair
            // before leaving the route block.
            this.routePaint.setColor(((Number) ((Pair) ROUTE_COLORS.get(0)).getFirst()).intValue());
            this.altRoutePaint.setColor(((Number) ((Pair) ROUTE_COLORS.get(0)).getSecond()).intValue());
        }

        if (this.destination != null) {
            // Destination marker: a filled 14-pixel circle, then the same circle outlined by the
            // 4-pixel stroke paint. It rotates and scales with the map.
            canvas.drawCircle(lngToX(this, centerX, this.destination), latToY(this, centerY, this.destination), 14.0f, this.destinationPaint);
            canvas.drawCircle(lngToX(this, centerX, this.destination), latToY(this, centerY, this.destination), 14.0f, this.outlinePaint);
        }
        LatLng latLng = this.carPosition;
        if (latLng != null) {
            float x2 = lngToX(this, centerX, latLng);
            float y2 = latToY(this, centerY, latLng);
            Number headingVal = this.heading;

            // Without a heading, only the position dot is drawn. With one, a triangle whose tip is
            // 36 pixels and whose base is 12 pixels above the position is rotated by heading
            // degrees around it, inside its own save and restore.
            if (headingVal != null) {
                float value = headingVal.floatValue();
                canvas.save();
                canvas.rotate(value, x2, y2);
                this.arrowPath.rewind();
                this.arrowPath.moveTo(x2, y2 - 36.0f);
                this.arrowPath.lineTo(x2 - 12.0f, y2 - 12.0f);
                this.arrowPath.lineTo(x2 + 12.0f, y2 - 12.0f);
                this.arrowPath.close();
                canvas.drawPath(this.arrowPath, this.arrowPaint);
                canvas.restore();
            }
            // The 16-pixel dot is drawn after the arrow, so it covers most of the arrow's base.
            canvas.drawCircle(x2, y2, 16.0f, this.arrowPaint);
            canvas.drawCircle(x2, y2, 16.0f, this.outlinePaint);
        }
        // Undoes the rotation and scale, so the attribution is drawn upright and unscaled.
        canvas.restore();
        drawAttribution(canvas, rect);
    }

    /**
     * Draws the attribution at the bottom left of rect, with the baseline 12 pixels up and the
     * text 12 pixels in. The backdrop extends 6 pixels left, right and below, and 4 pixels above
     * the text size. Both colors are switched on nightMode on every call.
     */
    public final void drawAttribution(Canvas canvas, Rect rect) {
        this.textPaint.setColor(this.nightMode ? -3355444 : -13421773);
        this.labelPaint.setColor(this.nightMode ? -1291845632 : -1275068417);

        float measureText = this.textPaint.measureText(this.attribution);
        float f = rect.left + 12.0f;
        float f2 = rect.bottom - 12.0f;
        canvas.drawRect((f - 6.0f), ((f2 - this.textPaint.getTextSize()) - 4.0f), (measureText + f + 6.0f), (f2 + 6.0f), this.labelPaint);
        canvas.drawText(this.attribution, f, f2, this.textPaint);
    }

    /**
     * Screen x for a location, using the same formula as routeXs plus the center offset. It takes
     * the view explicitly to read its zoom.
     */
    public static final float lngToX(MapView mapView, double center, LatLng latLng) {
        double lon = latLng.lon;
        return (float) (Math.pow(2.0, mapView.zoom) * 256 * ((lon + 180.0) / 360.0) + center);
    }

    /**
     * Screen y using the same clamped Mercator formula as routeYs, plus the center offset.
     */
    public static final float latToY(MapView mapView, double center, LatLng latLng) {
        double latitude = latLng.lat;
        int zoom = mapView.zoom;
        double latRadians = Math.toRadians(RangesKt.coerceIn(latitude, -85.0511, 85.0511));
        double tan = Math.tan(latRadians);
        double mercatorY = (1.0 - Math.log(1.0 / Math.cos(latRadians) + tan) / Math.PI) / 2;
        return (float) (Math.pow(2.0, zoom) * 256 * mercatorY + center);
    }

}
