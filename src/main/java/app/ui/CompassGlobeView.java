/*
 * Renders an animated compass globe as an Android View. The globe shows latitude circles,
 * meridians that turn with the heading, and an equator carrying heading ticks and labels; slope
 * tilts it and roll rotates it. Beside the dial sit speed and mileage readouts, with a heading and
 * tilt text line below. Setters store new targets and request a frame. onDraw moves three damped
 * springs toward those targets using the real frame interval, projects sphere points through a
 * pitch rotation, and keeps posting frames until every spring settles. Size-dependent layout and
 * shaders are rebuilt only when the size changes, and scratch objects are reused every frame.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.support.v4.media.session.b_2;
import android.view.View;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntProgression;

/**
 * Holds both the values to display and all drawing state. Every setter except setSensorTilt and
 * setSensorActive returns early on an unchanged value, so repeating the same update never
 * schedules a redraw.
 */
public final class CompassGlobeView extends View {
    /**
     * Index i is the compass point at i * 45 degrees. The heading text picks one with (degrees +
     * 22) % 360 / 45: for example 100 gives 122 / 45 = 2, which is "E", and 338 wraps to 0, which
     * is "N".
     */
    public static final String[] directionNames = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    /**
     * Filled by the static block with "0", "30", … "330", one label per 30 degrees, placed around
     * the equator in onDraw.
     */
    public static final String[] degreeLabels = new String[12];

    /**
     * Latitudes in degrees of the faint circles drawn on the sphere. The equator is not in this
     * list; it is drawn separately with gridPaint over the front half only.
     */
    public static final int[] tickAngles = {-78, -60, -30, 30, 60, 78};
    /**
     * Half-lengths of the heading ticks, as latitude offsets above and below the equator: major
     * ticks use the longest, medium ticks the middle one and all others the shortest.
     */
    public static final double majorTickRadians = Math.toRadians(6.5d);
    public static final double mediumTickRadians = Math.toRadians(5.2d);
    public static final double minorTickRadians = Math.toRadians(2.7d);
    /**
     * Latitude used to place the compass-point names; degree numbers use bankLabelRadians, which
     * has the opposite sign, so the two label rings never share a latitude.
     */
    public static final double labelRadians = Math.toRadians(17.0d);
    public static final double bankLabelRadians = Math.toRadians(-16.0d);

    /**
     * Target heading in degrees. While it is null, the heading spring is not stepped and the
     * bottom line shows a hint instead of a reading.
     */
    public Float heading;

    public Integer obdMileage;
    public int obdMileageColour = -1;

    public Integer obdSpeed;
    public int obdSpeedColour = -1;

    /**
     * Target roll in degrees. A null value is animated as 0 and hides the roll info line.
     */
    public Float roll;

    /**
     * Target slope in degrees. A null value is animated as 0 and hides the slope info line.
     */
    public Float slope;
    /**
     * Layout values written only by onDraw when the view size changes; they stay zero until the
     * first draw.
     */
    public float topInset;
    public float centerX;
    public float centerY;
    public float outerRadius;
    public float bezelWidth;
    public float dialRadius;
    /**
     * Used only to keep the unit text of the readouts at least 12 density-independent pixels tall.
     */
    public final float density = getResources().getDisplayMetrics().density;

    /**
     * Fills the outer disc; its radial shader depends on the centre and radius, so onDraw replaces
     * it on every size change.
     */
    public final Paint dialPaint = new Paint(1);

    public final Paint ringPaint;

    public final Paint rimPaint;

    public final Paint tickPaint;

    public final Paint gridPaint;

    public final Paint tickMarkPaint;

    public final Paint tickLabelPaint;

    public final Paint degreeLabelPaint;

    public final Paint domePaint;

    public final Paint highlightPaint;

    public final Paint glassPaint;

    public final Paint pointerPaint;

    public final Paint headingTextPaint;

    public final Paint hintPaint;

    public final Paint speedPaint;

    public final Paint unitPaint;

    public final Paint accentPaint;
    /**
     * Stays false until the first non-null heading arrives. setHeading then places the heading
     * spring directly on that heading instead of letting it swing in from its old position.
     */
    public boolean headingInitialised;

    /**
     * Unlike the slope and roll springs, this one is advanced by wrap-aware code inline in onDraw
     * rather than by step(), so its position always stays in [0, 360).
     */
    public final DampedSpring headingSpring = new DampedSpring(3.8f, 0.76f);

    public final DampedSpring slopeSpring = new DampedSpring(4.4f, 0.68f);

    public final DampedSpring rollSpring = new DampedSpring(4.4f, 0.68f);
    /**
     * The -1 sentinels guarantee that the first onDraw computes the layout, since a real size
     * never equals -1.
     */
    public int lastWidth = -1;
    public int lastHeight = -1;

    /**
     * A circle of radius dialRadius used to clip all globe content to the dial face.
     */
    public final Path dialPath = new Path();

    /**
     * The oval for the glass highlight, covering the upper part of the dial; set on each size
     * change.
     */
    public final RectF dialBounds = new RectF();

    /**
     * Shared by addClippedSegment and onDraw. Each curve resets it before building and draws it
     * right after, so nothing carries over between curves.
     */
    public final Path scratchPath = new Path();

    /**
     * Reused by drawTickLabel, together with matrixValues, so that placing each label allocates
     * nothing.
     */
    public final Matrix rotationMatrix = new Matrix();

    public final float[] matrixValues = new float[9];

    /**
     * Projection scratch objects. In onDraw their minX, minY and maxX fields hold a projected
     * point's x, y and depth, where depth above zero means the point faces the viewer.
     */
    public final Bounds scratchBounds = new Bounds();

    public final Bounds scratchVectorA = new Bounds();

    public final Bounds scratchVectorB = new Bounds();

    /**
     * Holds at most two bottom-line entries per frame, slope first if known and then roll; only
     * the entries written in the current frame are drawn.
     */
    public final String[] infoLines = new String[2];

    public final int[] infoColours = new int[2];
    /**
     * Mirrors whether the listener is registered, so setSensorActive never registers or
     * unregisters twice.
     */
    public boolean sensorActive;
    /**
     * Zero means there is no previous frame, and the next frame then uses a fixed 1/60 s step.
     */
    public long lastFrameTime = 0;
    /**
     * Written only by feedHeading, using the elapsedRealtime clock rather than the uptimeMillis
     * clock that onDraw uses.
     */
    public long lastInputTime = 0;
    /**
     * Only stored and returned here; setting it does not trigger a redraw.
     */
    public boolean sensorTilt = false;

    /**
     * Constructed with this view and the activity at the end of the constructor; registered only
     * through setSensorActive.
     */
    public final OrientationListener sensorListener;

    static {
        for (int index = 0; index < 12; index++) {
            degreeLabels[index] = String.valueOf(index * 30);
        }
    }

    /**
     * Multiplies (x, y, z) by the first two rows of a row-major 3-column matrix, returning a fresh
     * 2-element array. The matrix must have at least 6 entries.
     */
    public static final float[] transformPoint(float[] matrix, float x, float y, float z) {
        return new float[]{(matrix[0] * x) + (matrix[1] * y) + (matrix[2] * z), (matrix[3] * x) + (matrix[4] * y) + (matrix[5] * z)};
    }

    /**
     * Decides at the end of onDraw whether another frame is needed. It returns true while the
     * heading spring is not at a known heading, or while the slope or roll spring is not at its
     * target, with a null target counted as 0. An unknown heading never keeps the animation going.
     */
    private final boolean getMoving() {
        Float currentHeading = this.heading;
        if (currentHeading != null && !this.headingSpring.isAtAngle(currentHeading.floatValue())) {
            return true;
        }
        Float currentSlope = this.slope;
        float slopeTarget = currentSlope != null ? currentSlope.floatValue() : 0.0f;
        if (this.slopeSpring.isAt(slopeTarget)) {
            Float currentRoll = this.roll;
            float rollTarget = currentRoll != null ? currentRoll.floatValue() : 0.0f;
            if (this.rollSpring.isAt(rollTarget)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds the part of a segment on the front of the sphere (z >= 0) to the scratch path.
     * Returns whether the path ends at the segment's end point, so the next segment can continue it.
     */
    public final boolean addClippedSegment(float x1, float y1, float z1, float x2, float y2, float z2, boolean hasStarted) {
        float fraction;
        // Both ends are behind the sphere, so nothing is added. Returning false makes the next
        // visible segment begin with moveTo rather than drawing a line from a stale point.
        if (z1 < 0.0f && z2 < 0.0f) {
            return false;
        }
        Path path = this.scratchPath;
        // Fully visible segment: moveTo is needed only when the path is not already at the start
        // point. Screen y is centerY minus the scaled y, so positive sphere y points up.
        if (z1 >= 0.0f && z2 >= 0.0f) {
            if (!hasStarted) {
                path.moveTo(this.centerX + (this.dialRadius * x1), this.centerY - (this.dialRadius * y1));
            }
            path.lineTo(this.centerX + (this.dialRadius * x2), this.centerY - (this.dialRadius * y2));
        } else {
            // The segment crosses depth 0 at fraction z1 / (z1 - z2) along it; for example z1 =
            // 0.2 and z2 = -0.6 gives 0.2 / 0.8 = 0.25. When the two depths are nearly equal, the
            // code uses the midpoint instead of dividing by almost zero.
            float depthDelta = z1 - z2;
            if (Math.abs(depthDelta) > 1.0E-6f) {
                fraction = b_2.coerceInFloat(z1 / depthDelta, 0.0f, 1.0f);
            } else {
                fraction = 0.5f;
            }
            float edgeX = x1 + ((x2 - x1) * fraction);
            float edgeY = y1 + ((y2 - y1) * fraction);
            // Scaling the crossing point to unit length places it exactly on the dial rim, which
            // is the sphere's outline, so clipped curves meet the edge cleanly. A near-zero length
            // is left unscaled.
            float length = (float) Math.hypot(edgeX, edgeY);
            if (length > 1.0E-5f) {
                edgeX /= length;
                edgeY /= length;
            }
            // Going from front to back: draw up to the rim and return false, because the path no
            // longer ends at the segment's end point.
            if (z1 >= 0.0f) {
                if (!hasStarted) {
                    path.moveTo(this.centerX + (this.dialRadius * x1), this.centerY - (this.dialRadius * y1));
                }
                path.lineTo(this.centerX + (this.dialRadius * edgeX), this.centerY - (this.dialRadius * edgeY));
                return false;
            }
            // Going from back to front: start a new subpath at the rim, so no line is drawn across
            // the hidden part.
            path.moveTo(this.centerX + (this.dialRadius * edgeX), this.centerY - (this.dialRadius * edgeY));
            path.lineTo(this.centerX + (this.dialRadius * x2), this.centerY - (this.dialRadius * y2));
        }
        return true;
    }

    /**
     * Ignores null headings and any speed below 5, so the heading target keeps its last value
     * while slow. Accepted headings are timestamped and then passed to setHeading.
     */
    public final void feedHeading(Float newHeading, float speed) {
        if (newHeading == null || speed < 5.0f) {
            return;
        }
        this.lastInputTime = SystemClock.elapsedRealtime();
        setHeading(newHeading);
    }

    /**
     * Draws a number with its unit below it, both aligned at x. The value shrinks in proportion to
     * fit maxWidth; for example a width of 200 against a maximum of 150 at size 60 gives size 45.
     * The unit size is based on the requested textSize, not the shrunk one.
     */
    public final void drawReadout(Canvas canvas, String value, String unit, int colour, float x, float top, float maxWidth, float textSize, Paint.Align align) {
        Paint paint = this.speedPaint;
        paint.setTextAlign(align);
        paint.setColor(colour);
        paint.setTextSize(textSize);
        float valueWidth = paint.measureText(value);
        if (valueWidth > maxWidth && valueWidth > 1.0f) {
            paint.setTextSize((maxWidth / valueWidth) * textSize);
        }
        // ascent() is negative, so this baseline puts the tops of the digits close to top.
        float baseline = top - (paint.ascent() * 0.85f);
        canvas.drawText(value, x, baseline, paint);
        Paint unitTextPaint = this.unitPaint;
        unitTextPaint.setTextAlign(align);
        // The unit is 24% of the requested size but never under 12 dp, and its baseline sits 1.25
        // unit sizes below the value's baseline.
        float unitSize = 0.24f * textSize;
        float minUnitSize = 12.0f * this.density;
        if (unitSize < minUnitSize) {
            unitSize = minUnitSize;
        }
        unitTextPaint.setTextSize(unitSize);
        canvas.drawText(unit, x, baseline + (unitTextPaint.getTextSize() * 1.25f), unitTextPaint);
    }

    /**
     * Draws text at a projected sphere point after concatenating an affine matrix built from the
     * bounds. Its upper-left 2x2 part comes from maxY, scaleY, scaleX and rotation, with two of
     * them negated. The translation is the screen position of minX and minY, scaled by dialRadius
     * with y flipped. The text is drawn at the origin, so the matrix alone places and orients it,
     * and save/restore keep the canvas transform unchanged for the caller.
     */
    public final void drawTickLabel(Canvas canvas, String text, float baseline, Paint paint, Bounds bounds) {
        float[] values = this.matrixValues;
        values[0] = bounds.maxY;
        values[1] = -bounds.scaleY;
        values[2] = this.centerX + (bounds.minX * this.dialRadius);
        values[3] = -bounds.scaleX;
        values[4] = bounds.rotation;
        values[5] = this.centerY - (bounds.minY * this.dialRadius);
        values[6] = 0.0f;
        values[7] = 0.0f;
        values[8] = 1.0f;
        this.rotationMatrix.setValues(values);
        canvas.save();
        canvas.concat(this.rotationMatrix);
        canvas.drawText(text, 0.0f, baseline, paint);
        canvas.restore();
    }

    public final Float getHeading() {
        return this.heading;
    }

    public final Integer getObdMileage() {
        return this.obdMileage;
    }

    public final int getObdMileageColour() {
        return this.obdMileageColour;
    }

    public final Integer getObdSpeed() {
        return this.obdSpeed;
    }

    public final int getObdSpeedColour() {
        return this.obdSpeedColour;
    }

    public final Float getRoll() {
        return this.roll;
    }

    public final boolean getSensorTilt() {
        return this.sensorTilt;
    }

    public final Float getSlope() {
        return this.slope;
    }

    @Override
    public final void onDetachedFromWindow() {
        // Clearing the frame time means the first frame after the view is reattached uses the
        // fixed 1/60 s step instead of a gap spanning the detached period.
        this.lastFrameTime = 0L;
        super.onDetachedFromWindow();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        int width = getWidth();
        int height = getHeight();
        // Layout is recomputed only on a size change. For example, at 1000 x 800: the inset is
        // 176, the dial area is 624 tall, centerY is 324.48, the radius is min(420, 293.28) =
        // 293.28, the bezel is 16.13 and dialRadius is 277.15. The inset strip is reserved at the
        // bottom, where the heading text goes.
        if (width != this.lastWidth || height != this.lastHeight) {
            this.lastWidth = width;
            this.lastHeight = height;
            this.topInset = height * 0.22f;
            this.centerX = width / 2.0f;
            float dialAreaHeight = height - this.topInset;
            this.centerY = 0.52f * dialAreaHeight;
            float radius = Math.min(width * 0.42f, dialAreaHeight * 0.47f);
            this.outerRadius = radius;
            // Too small to draw. lastWidth and lastHeight are already updated, so later frames at
            // this size skip this block and stop at the outerRadius check that follows.
            if (radius <= 1.0f) {
                return;
            }
            float bezel = radius * 0.055f;
            this.bezelWidth = bezel;
            this.dialRadius = radius - bezel;
            this.dialPath.reset();
            this.dialPath.addCircle(this.centerX, this.centerY, this.dialRadius, Path.Direction.CW);
            Shader.TileMode tileMode = Shader.TileMode.CLAMP;
            // All shaders depend on the centre and radius, which is why they are built here once
            // per size rather than once per frame.
            this.dialPaint.setShader(new RadialGradient(this.centerX, this.centerY - (this.dialRadius * 0.22f), this.dialRadius * 1.25f, new int[]{-14143432, -15855082, -16579578}, new float[]{0.0f, 0.58f, 1.0f}, tileMode));
            this.ringPaint.setStrokeWidth(this.bezelWidth);
            this.ringPaint.setShader(new LinearGradient(this.centerX, this.centerY - this.outerRadius, this.centerX, this.centerY + this.outerRadius, -11115664, -15591910, tileMode));
            this.rimPaint.setStrokeWidth(Math.max(1.0f, this.dialRadius * 0.008f));
            this.domePaint.setShader(new RadialGradient(this.centerX, this.centerY, this.dialRadius, new int[]{0, 0, 1426063360, -1207959552}, new float[]{0.0f, 0.62f, 0.86f, 1.0f}, tileMode));
            this.highlightPaint.setStrokeWidth(Math.max(1.0f, this.dialRadius * 0.009f));
            this.highlightPaint.setShader(new LinearGradient(this.centerX, this.centerY - this.dialRadius, this.centerX, this.centerY + this.dialRadius, new int[]{1121512703, 381211888, 620756991}, new float[]{0.0f, 0.55f, 1.0f}, tileMode));
            this.pointerPaint.setStrokeWidth(Math.max(1.5f, this.dialRadius * 0.015f));
            this.accentPaint.setStrokeWidth(Math.max(1.4f, this.dialRadius * 0.013f));
            this.pointerPaint.setShader(new LinearGradient(this.centerX, this.centerY - (this.dialRadius * 0.88f), this.centerX, this.centerY + (this.dialRadius * 0.88f), new int[]{822049306, -34278, -34278, 822049306}, new float[]{0.0f, 0.2f, 0.8f, 1.0f}, tileMode));
            this.dialBounds.set(this.centerX - (this.dialRadius * 0.72f), this.centerY - (this.dialRadius * 0.96f), this.centerX + (this.dialRadius * 0.72f), this.centerY - (this.dialRadius * 0.14f));
            this.glassPaint.setShader(new LinearGradient(this.centerX, this.centerY - this.dialRadius, this.centerX, this.centerY - (this.dialRadius * 0.18f), 1023410175, 16777215, tileMode));
        }
        if (this.outerRadius <= 1.0f) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        long previousFrame = this.lastFrameTime;
        // The first frame, or the first after a reset, uses 1/60 s. Otherwise the elapsed
        // milliseconds go through b_2.coerceInLong with 1 and 50 before conversion to seconds.
        float frameSeconds = previousFrame == 0L ? 0.016666668f : ((float) b_2.coerceInLong(now - previousFrame, 1L, 50L)) / 1000.0f;
        this.lastFrameTime = now;
        Float targetHeading = this.heading;
        DampedSpring compassSpring = this.headingSpring;
        if (targetHeading != null) {
            float target = targetHeading.floatValue();
            // Once settled, the spring is snapped to the normalised target with zero velocity, so
            // getMoving can report false and the animation can stop.
            if (compassSpring.isAtAngle(target)) {
                compassSpring.position = ((target % 360.0f) + 360.0f) % 360.0f;
                compassSpring.velocity = 0.0f;
            } else {
                // Damped spring step; the offset is taken the shorter way round the circle
                double offset = ((((compassSpring.position - target) % 360.0f) + 540.0f) % 360.0f) - 180.0f;
                float velocity = compassSpring.velocity;
                double decay = compassSpring.decayRate;
                double elapsed = frameSeconds;
                double envelope = Math.exp(-decay * elapsed);
                double frequency = compassSpring.dampedFrequency;
                double phase = elapsed * frequency;
                double phaseCos = Math.cos(phase);
                double phaseSin = Math.sin(phase);
                double decayOffset = decay * offset;
                double sineAmplitude = (decayOffset + velocity) / frequency;
                // An exact step of an underdamped spring over the elapsed time rather than a
                // small-increment update, so longer frames still land on the correct curve. The
                // new offset is e^(-decay·t) times (offset·cos + (decay·offset +
                // v)/frequency·sin); this line is its derivative, giving the new velocity.
                compassSpring.velocity = (float) (envelope * ((((sineAmplitude * frequency) - decayOffset) * phaseCos) - (((sineAmplitude * decay) + (offset * frequency)) * phaseSin)));
                // The new position is the target plus the decayed offset, wrapped into [0, 360).
                compassSpring.position = ((target + ((float) (((sineAmplitude * phaseSin) + (offset * phaseCos)) * envelope))) % 360.0f + 360.0f) % 360.0f;
            }
        }
        Float slopeValue = this.slope;
        float slopeTarget = slopeValue != null ? slopeValue.floatValue() : 0.0f;
        // Slope and roll use the spring's own step(), with the same snap-and-stop rule as the
        // heading.
        if (this.slopeSpring.isAt(slopeTarget)) {
            this.slopeSpring.position = slopeTarget;
            this.slopeSpring.velocity = 0.0f;
        } else {
            this.slopeSpring.step(slopeTarget, frameSeconds);
        }
        Float rollValue = this.roll;
        float rollTarget = rollValue != null ? rollValue.floatValue() : 0.0f;
        if (this.rollSpring.isAt(rollTarget)) {
            this.rollSpring.position = rollTarget;
            this.rollSpring.velocity = 0.0f;
        } else {
            this.rollSpring.step(rollTarget, frameSeconds);
        }
        float headingAngle = compassSpring.position;
        float slopeAngle = this.slopeSpring.position;
        float rollAngle = this.rollSpring.position;
        // Draw order matters: background disc, bezel ring and rim first, then globe content
        // clipped to the dial, then the dome shading, highlight, pointer, level mark and glass on
        // top.
        canvas.drawCircle(this.centerX, this.centerY, this.outerRadius, this.dialPaint);
        canvas.drawCircle(this.centerX, this.centerY, this.outerRadius - (this.bezelWidth / 2.0f), this.ringPaint);
        canvas.drawCircle(this.centerX, this.centerY, this.dialRadius, this.rimPaint);
        // There are two saves. The outer one keeps the dial clip until the glass is drawn; the
        // inner one holds the roll rotation and is restored before the dome, so the overlays do
        // not turn.
        canvas.save();
        canvas.clipPath(this.dialPath);
        canvas.save();
        canvas.rotate(-rollAngle, this.centerX, this.centerY);
        // Slope passes through b_2.coerceInFloat with -60 and 60 before becoming the pitch. Each
        // sphere point is rotated about the horizontal axis: y = forward·sin(pitch) +
        // sin(lat)·cos(pitch) and depth = forward·cos(pitch) - sin(lat)·sin(pitch).
        double pitch = Math.toRadians(b_2.coerceInFloat(slopeAngle, -60.0f, 60.0f));
        double pitchCos = Math.cos(pitch);
        double pitchSin = Math.sin(pitch);
        this.tickPaint.setStrokeWidth(Math.max(0.8f, this.dialRadius * 0.0055f));
        this.tickPaint.setAlpha(46);
        Path path = this.scratchPath;
        Bounds point = this.scratchBounds;
        // Circles of latitude on the tilted sphere
        int[] latitudes = tickAngles;
        int latitudeCount = latitudes.length;
        for (int index = 0; index < latitudeCount; index++) {
            double latitude = Math.toRadians(latitudes[index]);
            path.reset();
            float previousX = 0.0f;
            float previousY = 0.0f;
            float previousZ = 0.0f;
            boolean hasPrevious = false;
            boolean continuing = false;
            // 73 points at 5-degree steps run from -180 to +180 inclusive, so each circle closes
            // on itself. addClippedSegment's return value is fed back, so each visible run forms
            // one continuous subpath.
            for (int step = 0; step < 73; step++) {
                double longitude = Math.toRadians((step * 5) - 180);
                double latitudeCos = Math.cos(latitude);
                double latitudeSin = Math.sin(latitude);
                double longitudeCos = Math.cos(longitude);
                double longitudeSin = Math.sin(longitude);
                double forward = latitudeCos * longitudeCos;
                float x = point.minX = (float) (longitudeSin * latitudeCos);
                float y = point.minY = (float) ((forward * pitchSin) + (latitudeSin * pitchCos));
                float z = point.maxX = (float) ((forward * pitchCos) + ((-latitudeSin) * pitchSin));
                if (hasPrevious) {
                    continuing = addClippedSegment(previousX, previousY, previousZ, x, y, z, continuing);
                }
                previousX = point.minX;
                previousY = point.minY;
                previousZ = point.maxX;
                hasPrevious = true;
            }
            canvas.drawPath(path, this.tickPaint);
        }
        // Meridians every 30 degrees, turned with the heading
        this.tickPaint.setAlpha(34);
        // Meridians come from b_2.withStep and b_2.toExclusiveRange with 0, 360 and 30. The
        // first/last/step loop handles an empty progression, and each meridian's longitude is
        // taken relative to the animated heading, wrapped into [-180, 180).
        IntProgression meridians = b_2.withStep(b_2.toExclusiveRange(0, 360), 30);
        int meridian = meridians.getFirst();
        int lastMeridian = meridians.getLast();
        int meridianStep = meridians.getStep();
        if ((meridianStep > 0 && meridian <= lastMeridian) || (meridianStep < 0 && lastMeridian <= meridian)) {
            while (true) {
                double longitude = Math.toRadians(((((meridian - headingAngle) % 360.0f) + 540.0f) % 360.0f) - 180.0f);
                path.reset();
                float previousX = 0.0f;
                float previousY = 0.0f;
                float previousZ = 0.0f;
                boolean hasPrevious = false;
                boolean continuing = false;
                // Latitude runs from -78 to 78 in 6-degree steps, giving 27 points. The meridians
                // stop at the outermost latitude circles rather than meeting at the poles.
                for (int degrees = -78; degrees <= 78; degrees += 6) {
                    double latitude = Math.toRadians(degrees);
                    double latitudeCos = Math.cos(latitude);
                    double latitudeSin = Math.sin(latitude);
                    double longitudeCos = Math.cos(longitude);
                    double longitudeSin = Math.sin(longitude);
                    double forward = latitudeCos * longitudeCos;
                    float x = point.minX = (float) (longitudeSin * latitudeCos);
                    float y = point.minY = (float) ((forward * pitchSin) + (latitudeSin * pitchCos));
                    float z = point.maxX = (float) ((forward * pitchCos) + ((-latitudeSin) * pitchSin));
                    if (hasPrevious) {
                        continuing = addClippedSegment(previousX, previousY, previousZ, x, y, z, continuing);
                    }
                    previousX = point.minX;
                    previousY = point.minY;
                    previousZ = point.maxX;
                    hasPrevious = true;
                }
                canvas.drawPath(path, this.tickPaint);
                if (meridian == lastMeridian) {
                    break;
                }
                meridian += meridianStep;
            }
        }
        // Equator, drawn over the front half only
        this.gridPaint.setStrokeWidth(Math.max(1.0f, this.dialRadius * 0.0075f));
        path.reset();
        // 61 points from -90 to +90 longitude in 3-degree steps cover only the front half. With
        // latitude 0, depth is cos(longitude)·cos(pitch), and both factors are non-negative here
        // because pitch stays within ±60, so no clipping is needed.
        for (int step = 0; step < 61; step++) {
            double longitude = Math.toRadians((step * 3) - 90);
            double latitudeCos = Math.cos(0.0d);
            double latitudeSin = Math.sin(0.0d);
            double longitudeCos = Math.cos(longitude);
            double sideways = Math.sin(longitude) * latitudeCos;
            double forward = latitudeCos * longitudeCos;
            float x = point.minX = (float) sideways;
            float y = point.minY = (float) ((forward * pitchSin) + (latitudeSin * pitchCos));
            point.maxX = (float) ((forward * pitchCos) + ((-latitudeSin) * pitchSin));
            float screenX = this.centerX + (this.dialRadius * x);
            float screenY = this.centerY - (this.dialRadius * y);
            if (step == 0) {
                path.moveTo(screenX, screenY);
            } else {
                path.lineTo(screenX, screenY);
            }
        }
        canvas.drawPath(path, this.gridPaint);
        // Heading ticks every 5 degrees along the equator
        IntProgression ticks = b_2.withStep(b_2.toExclusiveRange(0, 360), 5);
        int tick = ticks.getFirst();
        int lastTick = ticks.getLast();
        int tickStep = ticks.getStep();
        if ((tickStep > 0 && tick <= lastTick) || (tickStep < 0 && lastTick <= tick)) {
            while (true) {
                // scratchBounds and point are the same object, so point.maxX reads the depth that
                // b_2.computeAxisVectors has just written for the tick's centre on the equator.
                double longitude = Math.toRadians(b_2.wrapAngleDifference(tick, headingAngle));
                b_2.computeAxisVectors(longitude, 0.0d, pitchCos, pitchSin, this.scratchBounds);
                if (!(point.maxX <= 0.015f)) {
                    // Ticks at multiples of 90 are major, at multiples of 10 or 45 medium, and all
                    // others minor: 90 is major, 45 and 40 are medium, 35 is minor.
                    boolean major = tick % 90 == 0;
                    boolean medium = tick % 10 == 0 || tick % 45 == 0;
                    double halfLength = major ? majorTickRadians : medium ? mediumTickRadians : minorTickRadians;
                    b_2.computeAxisVectors(longitude, halfLength, pitchCos, pitchSin, this.scratchVectorA);
                    b_2.computeAxisVectors(longitude, -halfLength, pitchCos, pitchSin, this.scratchVectorB);
                    Bounds start = this.scratchVectorA;
                    Bounds end = this.scratchVectorB;
                    float startX = start.minX;
                    float startY = start.minY;
                    float endX = end.minX;
                    float endY = end.minY;
                    float startZ = start.maxX;
                    // A tick is skipped only when both ends are behind the sphere. A tick that
                    // straddles the outline is cut at depth 0.
                    if (!(startZ < 0.0f) || !(end.maxX < 0.0f)) {
                        // Cut the tick where it passes behind the sphere
                        if (startZ < 0.0f) {
                            float endZ = end.maxX;
                            // The fraction is measured from the end toward the start. With endZ =
                            // 0.3 and startZ = -0.1 it is 0.75, and the moved start has depth 0.3
                            // - 0.4·0.75 = 0.
                            float fraction = endZ / (endZ - startZ);
                            startX = (startX - endX) * fraction + endX;
                            startY = (startY - endY) * fraction + endY;
                        } else {
                            float endZ = end.maxX;
                            if (endZ < 0.0f) {
                                float fraction = startZ / (startZ - endZ);
                                endX = (endX - startX) * fraction + startX;
                                endY = (endY - startY) * fraction + startY;
                            }
                        }
                        // The fade from b_2.easeOutQuadratic with the centre depth sets the alpha,
                        // kept in 0–255 by b_2.coerceInInt. Width varies from 0.45 to 1.0 of the
                        // base width as the fade goes from 0 to 1, with a 1-pixel floor.
                        float fade = b_2.easeOutQuadratic(point.maxX);
                        this.tickMarkPaint.setColor(major ? -34278 : medium ? -1 : -1774350);
                        this.tickMarkPaint.setAlpha(b_2.coerceInInt((int) (fade * 255.0f), 0, 255));
                        float tickWidth = major ? this.dialRadius * 0.017f : medium ? this.dialRadius * 0.013f : this.dialRadius * 0.0085f;
                        this.tickMarkPaint.setStrokeWidth(Math.max(1.0f, ((0.45f + (fade * 0.55f)) * tickWidth)));
                        canvas.drawLine(this.centerX + (this.dialRadius * startX), this.centerY - (this.dialRadius * startY), this.centerX + (this.dialRadius * endX), this.centerY - (this.dialRadius * endY), this.tickMarkPaint);
                    }
                }
                if (tick == lastTick) {
                    break;
                }
                tick += tickStep;
            }
        }
        this.degreeLabelPaint.setTextSize(this.dialRadius * 0.135f);
        Paint degreePaint = this.degreeLabelPaint;
        // -(descent + ascent) / 2 moves the baseline so the text is vertically centred on the
        // anchor point.
        float degreeBaseline = -(degreePaint.descent() + degreePaint.ascent()) / 2.0f;
        for (int index = 0; index < 12; index++) {
            b_2.computeRotationMatrix(Math.toRadians(b_2.wrapAngleDifference(index * 30, headingAngle)), bankLabelRadians, pitchCos, pitchSin, this.scratchBounds);
            float depth = point.maxX;
            // Labels whose anchor depth is 0.05 or less are skipped, which keeps text near the
            // outline or behind it from showing.
            if (!(depth <= 0.05f)) {
                this.degreeLabelPaint.setAlpha(b_2.coerceInInt((int) (b_2.easeOutQuadratic(depth) * 255.0f), 0, 255));
                drawTickLabel(canvas, degreeLabels[index], degreeBaseline, this.degreeLabelPaint, this.scratchBounds);
            }
        }
        for (int index = 0; index < 8; index++) {
            b_2.computeRotationMatrix(Math.toRadians(b_2.wrapAngleDifference(index * 45, headingAngle)), labelRadians, pitchCos, pitchSin, this.scratchBounds);
            if (!(point.maxX <= 0.05f)) {
                // Even indices are N, E, S and W: these get a larger size and their own colour.
                boolean cardinal = index % 2 == 0;
                this.tickLabelPaint.setTextSize(this.dialRadius * (cardinal ? 0.27f : 0.185f));
                this.tickLabelPaint.setColor(cardinal ? -34278 : -1);
                this.tickLabelPaint.setAlpha(b_2.coerceInInt((int) (b_2.easeOutQuadratic(point.maxX) * 255.0f), 0, 255));
                Paint labelPaint = this.tickLabelPaint;
                float labelBaseline = -(labelPaint.descent() + labelPaint.ascent()) / 2.0f;
                drawTickLabel(canvas, directionNames[index], labelBaseline, this.tickLabelPaint, this.scratchBounds);
            }
        }
        canvas.restore();
        canvas.drawCircle(this.centerX, this.centerY, this.dialRadius, this.domePaint);
        canvas.drawCircle(this.centerX, this.centerY, this.dialRadius - (this.highlightPaint.getStrokeWidth() * 0.7f), this.highlightPaint);
        // The pointer is a fixed vertical line drawn after the roll rotation is undone; the globe
        // turns beneath it.
        canvas.drawLine(this.centerX, this.centerY - (this.dialRadius * 0.88f), this.centerX, this.centerY + (this.dialRadius * 0.88f), this.pointerPaint);
        Float currentSlope = this.slope;
        if (currentSlope != null || this.roll != null) {
            // Level mark: accent while tilted, green when level
            this.accentPaint.setColor((currentSlope != null && Math.round(slopeAngle) != 0) || (this.roll != null && Math.round(rollAngle) != 0) ? -34278 : -16718432);
            float halfLength = 0.055f * this.dialRadius;
            canvas.drawLine(this.centerX - halfLength, this.centerY, this.centerX + halfLength, this.centerY, this.accentPaint);
        }
        canvas.drawOval(this.dialBounds, this.glassPaint);
        // Removes the dial clip, so the readouts and bottom text can draw anywhere in the view.
        canvas.restore();
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        Integer speed = this.obdSpeed;
        Integer mileage = this.obdMileage;
        if (speed != null || mileage != null) {
            float margin = 0.035f * viewWidth;
            // The space between the margin and the dial edge. At width 1000 and radius 293.28 the
            // margin is 35 and the width is 159.47, above the minimum of 131.98, so both readouts
            // are drawn at size min(192, 76.5) = 76.5.
            float readoutWidth = (this.centerX - this.outerRadius) - (1.35f * margin);
            if (!(readoutWidth < this.outerRadius * 0.45f)) {
                float readoutSize = Math.min(0.24f * viewHeight, 0.48f * readoutWidth);
                // Aligns the readouts with the upper dial area but never closer than 4.5% of the
                // height to the view's top.
                float readoutTop = Math.max(0.045f * viewHeight, this.centerY - (this.outerRadius * 0.92f));
                if (speed != null) {
                    drawReadout(canvas, speed.toString(), "km/h", this.obdSpeedColour, margin, readoutTop, readoutWidth, readoutSize, Paint.Align.LEFT);
                }
                if (mileage != null) {
                    drawReadout(canvas, mileage.toString(), "km/L", this.obdMileageColour, viewWidth - margin, readoutTop, readoutWidth, readoutSize, Paint.Align.RIGHT);
                }
            }
        }
        Float shownHeading = this.heading;
        this.headingTextPaint.setTextSize(Math.min(this.topInset * 0.6f, 0.12f * viewWidth));
        this.hintPaint.setTextSize(Math.min(this.topInset * 0.3f, 0.048f * viewWidth));
        float textBaseline = viewHeight - (this.topInset * 0.3f);
        if (shownHeading == null) {
            canvas.drawText("Heading appears once moving", this.centerX, textBaseline, this.hintPaint);
        } else {
            // The displayed number uses the animated heading wrapped into 0–359, so 359.6 rounds
            // to 360 and shows as 0.
            int headingDegrees = ((Math.round(headingAngle) % 360) + 360) % 360;
            int lineCount;
            if (this.slope != null) {
                int slopeDegrees = Math.round(slopeAngle);
                // Grade is tan(angle) × 100 from the animated slope: 5.7 degrees gives 9.98, which
                // shows as 10%. Negative values are shown as positive magnitudes after a downward
                // arrow.
                int slopePercent = (int) Math.round(Math.tan(Math.toRadians(slopeAngle)) * 100);
                this.infoLines[0] = slopeDegrees > 0 ? "▲ " + slopeDegrees + "° (" + slopePercent + "%)" : slopeDegrees < 0 ? "▼ " + (-slopeDegrees) + "° (" + (-slopePercent) + "%)" : "↕ 0° (0%)";
                this.infoColours[0] = slopeDegrees > 0 ? -19712 : slopeDegrees < 0 ? -11549705 : -16718432;
                lineCount = 1;
            } else {
                lineCount = 0;
            }
            if (this.roll != null) {
                int rollDegrees = Math.round(rollAngle);
                this.infoLines[lineCount] = rollDegrees > 0 ? "⟳ " + rollDegrees + "° R" : rollDegrees < 0 ? "⟲ " + (-rollDegrees) + "° L" : "↔ 0°";
                // Roll takes the next free slot, index 0 when slope is unknown and index 1
                // otherwise, and lineCount then counts the entries filled this frame.
                this.infoColours[lineCount] = rollDegrees == 0 ? -16718432 : -3238952;
                lineCount++;
            }
            if (lineCount == 0) {
                canvas.drawText(headingDegrees + "°  " + directionNames[(headingDegrees + 22) % 360 / 45], this.centerX, textBaseline, this.headingTextPaint);
            } else {
                // With info lines present, the heading moves left by 0.3 of the span. The lines
                // stack at 0.66 of the span to the right, with the last line on the baseline and
                // earlier ones 1.2 text sizes higher.
                float infoSpan = Math.min(viewWidth * 0.44f, this.outerRadius * 1.65f);
                canvas.drawText(headingDegrees + "°  " + directionNames[(headingDegrees + 22) % 360 / 45], this.centerX - (infoSpan * 0.3f), textBaseline, this.headingTextPaint);
                // hintPaint is also used for the moving hint, so its colour is saved and restored
                // after each info line has been drawn in its own colour.
                int color = this.hintPaint.getColor();
                for (int line = 0; line < lineCount; line++) {
                    this.hintPaint.setColor(this.infoColours[line]);
                    canvas.drawText(this.infoLines[line], this.centerX + (infoSpan * 0.66f), textBaseline - (this.hintPaint.getTextSize() * ((lineCount - 1) - line) * 1.2f), this.hintPaint);
                }
                this.hintPaint.setColor(color);
            }
        }
        // Keeps requesting frames while a spring is still moving. When everything has settled, the
        // frame time is cleared so the next animation starts with the fixed first step.
        if (getMoving()) {
            postInvalidateOnAnimation();
            return;
        } else {
            this.lastFrameTime = 0L;
            return;
        }
    }

    /**
     * A first non-null heading, or the first one after a null, snaps the spring straight to it,
     * normalised so that -30 becomes 330. Later headings only change the target, and onDraw
     * animates toward them.
     */
    public final void setHeading(Float newHeading) {
        if (Intrinsics.areEqual(this.heading, newHeading)) {
            return;
        }
        this.heading = newHeading;
        if (newHeading == null) {
            this.headingInitialised = false;
        } else if (!this.headingInitialised) {
            this.headingSpring.position = ((newHeading % 360.0f) + 360.0f) % 360.0f;
            this.headingSpring.velocity = 0.0f;
            this.headingInitialised = true;
        }
        postInvalidateOnAnimation();
    }

    /**
     * Each readout setter returns early on an unchanged value; otherwise it stores the value and
     * asks for the next animation frame.
     */
    public final void setObdMileage(Integer mileage) {
        if (Intrinsics.areEqual(this.obdMileage, mileage)) {
            return;
        }
        this.obdMileage = mileage;
        postInvalidateOnAnimation();
    }

    public final void setObdMileageColour(int colour) {
        if (this.obdMileageColour == colour) {
            return;
        }
        this.obdMileageColour = colour;
        postInvalidateOnAnimation();
    }

    public final void setObdSpeed(Integer speed) {
        if (Intrinsics.areEqual(this.obdSpeed, speed)) {
            return;
        }
        this.obdSpeed = speed;
        postInvalidateOnAnimation();
    }

    public final void setObdSpeedColour(int colour) {
        if (this.obdSpeedColour == colour) {
            return;
        }
        this.obdSpeedColour = colour;
        postInvalidateOnAnimation();
    }

    /**
     * A null roll hides the roll line and animates the rotation back to 0.
     */
    public final void setRoll(Float newRoll) {
        if (Intrinsics.areEqual(this.roll, newRoll)) {
            return;
        }
        this.roll = newRoll;
        postInvalidateOnAnimation();
    }

    public final void setSensorTilt(boolean tilt) {
        this.sensorTilt = tilt;
    }

    /**
     * A null slope hides the slope line and animates the pitch back to 0.
     */
    public final void setSlope(Float newSlope) {
        if (Intrinsics.areEqual(this.slope, newSlope)) {
            return;
        }
        this.slope = newSlope;
        postInvalidateOnAnimation();
    }

    /**
     * Does nothing when the state is unchanged, when there is no SensorManager, or when there is
     * no default sensor of type 11. In the last two cases sensorActive keeps its old value, so a
     * later call tries again.
     */
    public final void setSensorActive(boolean active) {
        SensorManager sensorManager;
        Sensor defaultSensor;
        if (active == this.sensorActive || (sensorManager = getContext().getSystemService(SensorManager.class)) == null || (defaultSensor = sensorManager.getDefaultSensor(11)) == null) {
            return;
        }
        this.sensorActive = active;
        if (active) {
            sensorManager.registerListener(this.sensorListener, defaultSensor, 2);
        } else {
            sensorManager.unregisterListener(this.sensorListener);
        }
    }

    /**
     * Builds every paint with its fixed style, cap, colour and typeface. Size-dependent shaders
     * and stroke widths are added later by onDraw. The listener is created last, after all fields
     * are set.
     */
    public CompassGlobeView(CarLinkBindingActivity activityBase) {
        super(activityBase);
        Paint paint = new Paint(1);
        paint.setStyle(Paint.Style.STROKE);
        this.ringPaint = paint;
        Paint paint2 = new Paint(1);
        paint2.setStyle(Paint.Style.STROKE);
        paint2.setColor(-14999257);
        this.rimPaint = paint2;
        Paint paint3 = new Paint(1);
        paint3.setStyle(Paint.Style.STROKE);
        paint3.setStrokeCap(Paint.Cap.ROUND);
        paint3.setColor(-5324074);
        this.tickPaint = paint3;
        Paint paint4 = new Paint(1);
        paint4.setStyle(Paint.Style.STROKE);
        paint4.setStrokeCap(Paint.Cap.ROUND);
        paint4.setColor(-2130706433);
        this.gridPaint = paint4;
        Paint paint5 = new Paint(1);
        paint5.setStrokeCap(Paint.Cap.ROUND);
        paint5.setColor(-1);
        this.tickMarkPaint = paint5;
        Paint paint6 = new Paint(193);
        paint6.setTextAlign(Paint.Align.CENTER);
        paint6.setTypeface(Typeface.DEFAULT_BOLD);
        this.tickLabelPaint = paint6;
        Paint paint7 = new Paint(193);
        paint7.setTextAlign(Paint.Align.CENTER);
        paint7.setColor(-1380107);
        this.degreeLabelPaint = paint7;
        this.domePaint = new Paint(1);
        Paint paint8 = new Paint(1);
        paint8.setStyle(Paint.Style.STROKE);
        this.highlightPaint = paint8;
        this.glassPaint = new Paint(1);
        Paint paint9 = new Paint(1);
        paint9.setColor(-34278);
        paint9.setStrokeCap(Paint.Cap.ROUND);
        this.pointerPaint = paint9;
        Paint paint10 = new Paint(1);
        paint10.setColor(-1);
        paint10.setTextAlign(Paint.Align.CENTER);
        paint10.setTypeface(Typeface.create(Typeface.DEFAULT, 1));
        this.headingTextPaint = paint10;
        Paint paint11 = new Paint(1);
        paint11.setColor(-6641744);
        paint11.setTextAlign(Paint.Align.CENTER);
        this.hintPaint = paint11;
        Paint paint12 = new Paint(1);
        paint12.setColor(-1);
        paint12.setTypeface(Typeface.create(Typeface.DEFAULT, 1));
        paint12.setFontFeatureSettings("tnum");
        this.speedPaint = paint12;
        Paint paint13 = new Paint(1);
        paint13.setColor(-7364434);
        paint13.setTypeface(Typeface.create(Typeface.DEFAULT, 1));
        this.unitPaint = paint13;
        Paint paint14 = new Paint(1);
        paint14.setStrokeCap(Paint.Cap.ROUND);
        paint14.setColor(-34278);
        this.accentPaint = paint14;
        this.sensorListener = new OrientationListener(this, activityBase);
    }
}
