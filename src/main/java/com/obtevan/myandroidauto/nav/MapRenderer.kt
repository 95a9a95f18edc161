package com.obtevan.myandroidauto.nav

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.view.Surface
import com.obtevan.myandroidauto.core.R
import java.util.Arrays
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Draws the map itself: route, destination, the location dot with bearing, plus its own pan and zoom
 * state.
 */
class MapRenderer(
    context: Context,
    /** Raster tile URL for (zoom, x, y); defaults to [TileCache.OSM_TILES]. */
    tileUrl: (z: Int, x: Int, y: Int) -> String = TileCache.OSM_TILES,
    private val onTileLoaded: (() -> Unit)? = null,
) {
    /** Drawn to; null when the view has no live surface. */
    var surface: Surface? = null

    /** View size in pixels. */
    var width = 0
    var height = 0

    /** Only the unreserved visible area is used for framing a route or centring the marker. */
    var visibleArea: Rect? = null

    /** Map centre and zoom. The state is independent of the surface's lifecycle. */
    var center = LatLng(0.0, 0.0)
    var zoom = 15

    /** Vertical position of the centre in the visible area: 0 top, 1 bottom. */
    var anchorY = 0.5f

    /** Extra canvas scale around the anchor; 1 draws tiles at their native size. */
    var scale = 1f

    /** The route line, or null for no route. */
    var route: List<LatLng>? = null

    /** Vertex indices in [route] where each new coloured part begins. */
    var routeParts: List<Int> = emptyList()

    /** Alternative routes drawn in grey beneath the route. */
    var alternatives: List<List<LatLng>> = emptyList()

    /** A marker around the destination, or null for none. */
    var destination: LatLng? = null

    /** The location dot; null draws none. [bearing] adds a pointer to it. */
    var location: LatLng? = null
    var bearing: Float? = null

    /** Map rotation in degrees. 0 is north-up. */
    var rotation = 0f

    /** Night-style basemap. */
    var night = false
        set(v) { field = v; tiles.style = if (v) "night2" else "day" }

    /**
     * invoke() returns Unit, so draw() runs only when no onTileLoaded callback was given.
     */
    private val tiles = TileCache(context, { onTileLoaded?.invoke() ?: draw() }, tileUrl)

    private val routeOutline = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(0x1A, 0x4D, 0x8F); style = Paint.Style.STROKE; strokeWidth = 14f
        strokeJoin = Paint.Join.ROUND; strokeCap = Paint.Cap.ROUND
    }
    private val routeLine = Paint(routeOutline).apply { color = Color.rgb(0x4A, 0x90, 0xE2); strokeWidth = 8f }
    private val locationFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0x1E, 0x88, 0xE5) }
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = 4f
    }
    private val destinationFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0xD3, 0x2F, 0x2F) }
    private val attributionText = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(0x33, 0x33, 0x33); textSize = 22f
    }
    /**
     * 0xB3 alpha makes the box about 70% opaque.
     */
    private val attributionBackground = Paint().apply { color = 0xB3FFFFFF.toInt() }
    private val attribution = context.getString(R.string.map_attribution)
    private val path = Path()
    private val tilePaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val tileSrc = Rect()
    private val tileDst = RectF()

    /** The route in world pixels, recomputed only when the route or zoom changes. */
    private var routeFor: List<LatLng>? = null
    /**
     * -1 never matches a real zoom, so the first drawRoute always projects.
     */
    private var routeZoom = -1
    private var routeXs = DoubleArray(0)
    private var routeYs = DoubleArray(0)
    private var lines = FloatArray(256)

    private val altOutline = Paint(routeOutline).apply { color = 0xFF6B7A88.toInt(); strokeWidth = 12f }
    private val altLine = Paint(routeOutline).apply { color = 0xFFAEB9C4.toInt(); strokeWidth = 7f }

    /** Framing target: the visible area, or the whole surface when that is unset or empty. */
    private fun visible() = visibleArea?.takeIf { !it.isEmpty } ?: Rect(0, 0, width, height)

    /** Paints one frame and presents it. */
    fun draw() {
        // Drawing needs a valid surface with a known, non-zero size.
        val s = surface?.takeIf { width != 0 && height != 0 && it.isValid } ?: return
        // lockCanvas can throw once the surface has gone away; the frame is then skipped.
        val canvas = try { s.lockCanvas(null) } catch (_: Exception) { null } ?: return
        // The canvas is posted even when rendering throws, so the surface is not left locked.
        try { renderTo(canvas) } finally {
            try { s.unlockCanvasAndPost(canvas) } catch (_: Exception) {}
        }
    }

    /** Fits [points] into the visible map area. */
    fun fit(points: List<LatLng>) {
        if (points.isEmpty()) return
        val vis = visible()
        val south = points.minOf { it.lat }; val north = points.maxOf { it.lat }
        val west = points.minOf { it.lon }; val east = points.maxOf { it.lon }
        center = LatLng((south + north) / 2, (west + east) / 2)
        // Picks the highest zoom from 17 down whose bounding box fits within 80% of the visible
        // area on both axes; zoom 3 is the fallback.
        for (z in 17 downTo 3) {
            val w = Geo.worldX(east, z) - Geo.worldX(west, z)
            val h = Geo.worldY(south, z) - Geo.worldY(north, z)
            if (w <= vis.width() * 0.8 && h <= vis.height() * 0.8) { zoom = z; return }
        }
        zoom = 3
    }

    /** Moves the centre by ([dx],[dy]) screen pixels, turned back through the map rotation. */
    fun panBy(dx: Float, dy: Float) {
        val r = Math.toRadians(rotation.toDouble())
        // The screen delta is rotated by the map rotation so that dragging follows the finger on a
        // rotated map.
        val wx = Geo.worldX(center.lon, zoom) + (dx * cos(r) - dy * sin(r)) / scale
        val wy = Geo.worldY(center.lat, zoom) + (dx * sin(r) + dy * cos(r)) / scale
        center = LatLng(Geo.latFromWorldY(wy, zoom), Geo.lonFromWorldX(wx, zoom))
    }

    /** Paints the map through [c]. */
    fun renderTo(c: Canvas) {
        val vis = visible()
        val n = 1 shl zoom
        val cx = vis.exactCenterX(); val cy = vis.top + vis.height() * anchorY
        // Snapping the origin to whole pixels keeps every tile's rectangle pixel-aligned, so at
        // scale 1 and no rotation the tiles are copied without resampling.
        val originX = Math.floor(cx - Geo.worldX(center.lon, zoom) + 0.5)
        val originY = Math.floor(cy - Geo.worldY(center.lat, zoom) + 0.5)

        c.drawColor(if (night) 0xFF14171B.toInt() else 0xFFE8E4DC.toInt())
        // With neither a location nor a route, only the background and attribution are painted.
        if (location == null && route == null) { drawAttribution(c, vis); return }

        // Grid extent: the four world-space corners of the SURFACE, rotated about the centre. The
        // matrix below is the exact inverse, so the quad contains everything the rotation can show.
        val r = Math.toRadians(rotation.toDouble())
        val cosR = cos(r); val sinR = sin(r)
        val it = 1.0 / scale.toDouble() // scaling up shows less of the map, so corners reach in
        var minX = Double.MAX_VALUE; var maxX = -Double.MAX_VALUE
        var minY = Double.MAX_VALUE; var maxY = -Double.MAX_VALUE
        for (i in 0 until 4) {
            // Bit 0 of i picks the left or right edge and bit 1 the top or bottom, giving all four
            // surface corners relative to the anchor.
            val px = (if (i and 1 == 0) 0.0 else width.toDouble()) - cx
            val py = (if (i and 2 == 0) 0.0 else height.toDouble()) - cy
            val wx = cx + (px * cosR - py * sinR) * it; val wy = cy + (px * sinR + py * cosR) * it
            minX = min(minX, wx); maxX = max(maxX, wx); minY = min(minY, wy); maxY = max(maxY, wy)
        }

        c.save()
        // Rotating by -rotation is undone by the corner transform above, which rotates by
        // +rotation.
        if (rotation != 0f) c.rotate(-rotation, cx, cy)
        // Scale around the anchor.
        if (scale != 1f) c.scale(scale, scale, cx, cy)
        // Tile rows and columns are 256 world pixels, counted from the snapped origin, covering
        // the rotated quad's bounding box.
        for (ty in floor((minY - originY) / 256).toInt()..floor((maxY - originY) / 256).toInt()) {
            if (ty in 0 until n) {
                val top = (originY + ty * 256.0).toFloat(); val bottom = (originY + (ty + 1) * 256.0).toFloat()
                for (tx in floor((minX - originX) / 256).toInt()..floor((maxX - originX) / 256).toInt()) {
                    // Kotlin's % keeps the sign of the dividend, so adding n first maps negative
                    // columns back into 0 until n; with n = 4, tx = -1 gives 3. Columns wrap
                    // around the world horizontally, while rows outside 0 until n are skipped
                    // above.
                    val wrapped = ((tx % n) + n) % n
                    tileDst.set((originX + tx * 256.0).toFloat(), top, (originX + (tx + 1) * 256.0).toFloat(), bottom)
                    val bitmap = tiles.get(zoom, wrapped, ty)
                    if (bitmap == null) {
                        // Not downloaded yet, so show the part of a coarser cached z-k tile containing this one.
                        for (k in 1..2) {
                            // A parent level below zoom 0 does not exist, so the search stops
                            // there.
                            if (zoom - k < 0) break
                            val parent = tiles.peek(zoom - k, wrapped shr k, ty shr k) ?: continue
                            // A zoom - k parent covers 2^k by 2^k child tiles, each sq pixels
                            // square inside it. For k = 1 and child (5, 3), the parent is (2, 1)
                            // and the source square starts at (128, 128), its lower-right quarter.
                            val sq = 256 shr k; val o = (1 shl k) - 1
                            val sx = (wrapped and o) * sq; val sy = (ty and o) * sq
                            tileSrc.set(sx, sy, sx + sq, sy + sq)
                            c.drawBitmap(parent, tileSrc, tileDst, tilePaint)
                            break
                        }
                    } else c.drawBitmap(bitmap, null, tileDst, tilePaint)
                }
            }
        }

        // Alternatives first so the active route always draws on top.
        for (p in alternatives) if (p.size >= 2 && p !== route) drawPlain(c, p, originX, originY, minX, minY, maxX, maxY)
        // A line needs at least two points.
        route?.takeIf { it.size >= 2 }?.let { drawRoute(c, it, originX, originY, minX, minY, maxX, maxY) }
        destination?.let { c.drawCircle(screenX(originX, it), screenY(originY, it), 14f, destinationFill); c.drawCircle(screenX(originX, it), screenY(originY, it), 14f, ring) }
        location?.let { p ->
            val x = screenX(originX, p); val y = screenY(originY, p)
            bearing?.let { b ->
                c.save(); c.rotate(b, x, y)
                path.rewind(); path.moveTo(x, y - 36f); path.lineTo(x - 12f, y - 12f); path.lineTo(x + 12f, y - 12f); path.close()
                c.drawPath(path, locationFill); c.restore()
            }
            c.drawCircle(x, y, 16f, locationFill); c.drawCircle(x, y, 16f, ring)
        }
        // The attribution is drawn after restore, so it stays unrotated and unscaled.
        c.restore()
        drawAttribution(c, vis)
    }

    /** Draws the route, each part in its own colour pair from [PART_COLOURS]. */
    private fun drawRoute(
        c: Canvas, pts: List<LatLng>, ox: Double, oy: Double,
        minX: Double, minY: Double, maxX: Double, maxY: Double,
    ) {
        // Projection lives in world pixels at the current zoom, where translation is plain addition.
        if (pts !== routeFor || zoom != routeZoom) {
            routeFor = pts; routeZoom = zoom
            routeXs = DoubleArray(pts.size) { Geo.worldX(pts[it].lon, zoom) }
            routeYs = DoubleArray(pts.size) { Geo.worldY(pts[it].lat, zoom) }
        }
        // Bounds are widened by the outline width, so segments just off-screen whose stroke
        // reaches into view are still drawn.
        val pad = routeOutline.strokeWidth.toDouble()
        val l = minX - ox - pad; val r = maxX - ox + pad
        val t = minY - oy - pad; val b = maxY - oy + pad
        val last = routeXs.size - 1
        // Part starts as vertex indices; vertex 1 always opens the first part.
        val bounds = (listOf(1) + routeParts.filter { it in 1..last }.sorted()).distinct()
        for ((part, startIdx) in bounds.withIndex()) {
            val end = if (part + 1 < bounds.size) bounds[part + 1] - 1 else last
            if (end < startIdx) continue
            // Collect on-screen segments, one drawLines batch per part.
            var n = 0
            var px = routeXs[startIdx - 1]; var py = routeYs[startIdx - 1]
            for (i in startIdx..end) {
                val qx = routeXs[i]; val qy = routeYs[i]
                // Skip segments under 2 px on both axes, except the last, to cut the draw work.
                if (i < end && abs(qx - px) < 2 && abs(qy - py) < 2) continue
                if (max(px, qx) >= l && min(px, qx) <= r && max(py, qy) >= t && min(py, qy) <= b) {
                    // Grows by doubling and is reused across parts and frames; it never shrinks.
                    if (n + 4 > lines.size) lines = Arrays.copyOf(lines, lines.size * 2)
                    lines[n++] = (px + ox).toFloat(); lines[n++] = (py + oy).toFloat()
                    lines[n++] = (qx + ox).toFloat(); lines[n++] = (qy + oy).toFloat()
                }
                px = qx; py = qy
            }
            if (n == 0) continue
            // Colours cycle once there are more parts than entries; the first part is always blue.
            val (edge, fill) = PART_COLOURS[part % PART_COLOURS.size]
            routeOutline.color = edge; routeLine.color = fill
            c.drawLines(lines, 0, n, routeOutline)
            c.drawLines(lines, 0, n, routeLine)
        }
        // routeOutline and routeLine are shared across frames, so they are put back on the first
        // part's colours once every part is drawn.
        routeOutline.color = PART_COLOURS[0].first; routeLine.color = PART_COLOURS[0].second
    }

    /** Draws an alternative route in plain grey. */
    private fun drawPlain(
        c: Canvas, pts: List<LatLng>, ox: Double, oy: Double,
        minX: Double, minY: Double, maxX: Double, maxY: Double,
    ) {
        val pad = altOutline.strokeWidth.toDouble()
        var buf = FloatArray(256)
        val count = pts.size
        // Unlike the main route, alternatives are projected afresh on every call.
        var pxp = Geo.worldX(pts[0].lon, zoom); var pyp = Geo.worldY(pts[0].lat, zoom)
        var n = 0
        for (i in 1 until count) {
            val qx = Geo.worldX(pts[i].lon, zoom); val qy = Geo.worldY(pts[i].lat, zoom)
            if (i < count - 1 && abs(qx - pxp) < 2 && abs(qy - pyp) < 2) continue
            if (max(pxp, qx) >= minX - ox - pad && min(pxp, qx) <= maxX - ox + pad &&
                max(pyp, qy) >= minY - oy - pad && min(pyp, qy) <= maxY - oy + pad) {
                if (n + 4 > buf.size) buf = Arrays.copyOf(buf, buf.size * 2)
                buf[n++] = (pxp + ox).toFloat(); buf[n++] = (pyp + oy).toFloat()
                buf[n++] = (qx + ox).toFloat(); buf[n++] = (qy + oy).toFloat()
            }
            pxp = qx; pyp = qy
        }
        if (n == 0) return
        c.drawLines(buf, 0, n, altOutline)
        c.drawLines(buf, 0, n, altLine)
    }

    private fun screenX(originX: Double, p: LatLng) = (Geo.worldX(p.lon, zoom) + originX).toFloat()
    private fun screenY(originY: Double, p: LatLng) = (Geo.worldY(p.lat, zoom) + originY).toFloat()

    private fun drawAttribution(c: Canvas, vis: Rect) {
        attributionText.color = if (night) 0xFFCCCCCC.toInt() else 0xFF333333.toInt()
        attributionBackground.color = if (night) 0xB3000000.toInt() else 0xB3FFFFFF.toInt()
        val width = attributionText.measureText(attribution)
        val x = vis.left + 12f
        val y = vis.bottom - 12f
        c.drawRect(
            x - 6f, y - attributionText.textSize - 4f,
            x + width + 6f, y + 6f,
            attributionBackground,
        )
        c.drawText(attribution, x, y, attributionText)
    }

    private companion object {
        /** Edge and fill colour per route part, cycled through in order. */
        val PART_COLOURS = listOf(
            0xFF1A4D8F.toInt() to 0xFF4A90E2.toInt(), // blue
            0xFF8F4A00.toInt() to 0xFFFF9800.toInt(), // orange
            0xFF1B5E20.toInt() to 0xFF4CAF50.toInt(), // green
            0xFF4A148C.toInt() to 0xFFAB47BC.toInt(), // purple
            0xFF880E4F.toInt() to 0xFFF06292.toInt(), // pink
            0xFF006064.toInt() to 0xFF26C6DA.toInt(), // cyan
            0xFF7F6000.toInt() to 0xFFFFD54F.toInt(), // amber
        )
    }
}
