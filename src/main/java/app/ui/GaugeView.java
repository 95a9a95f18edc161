/*
 * Custom View that draws one gauge reading in one of four styles and animates changes to it.
 * setReading stores the raw value, accent color, red-zone start and style, and invalidates only
 * when one of them changed. onDraw eases displayedValue toward the reading frame by frame, lays
 * out the dial from the view size, and branches on style to draw arcs, blocks, ticks, a needle and
 * text. The drawing helpers share three Paint objects, one RectF and one Path, and set color, size
 * or stroke on every use, so draw calls must not overlap.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.support.v4.media.session.b_2;
import android.view.View;

import com.obtevan.myandroidauto.AnalogDial;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.internal.ProgressionUtilKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class GaugeView extends View {

    /**
     * Key and label pairs for the supported styles. setReading accepts only a style whose key
     * appears here and substitutes "ring" otherwise.
     */
    public static final List STYLES = CollectionsKt.listOf(new Pair[]{
            new Pair("ring", "Bold Ring"),
            new Pair("needle", "Sport Needle"),
            new Pair("blocks", "LED Blocks"),
            new Pair("giant", "Giant Number"),
    });
    public final String title;
    public final String subtitle;
    /**
     * Chosen once in the constructor: type "RPMA" gets the first configuration and every other
     * type gets the second. onDraw reads max, the tick and label steps, labelDivisor and
     * majorTickStep from it, and getRedFrom falls back to its defaultRedFrom.
     */
    public final AnalogDial.Scale scale;
    public final Paint arcPaint;
    public final Paint fillPaint;
    public final Paint textPaint;
    public final Typeface typeface;
    public final RectF arcBounds;
    public final Path needlePath;
    /**
     * The value actually drawn. It lags behind value and moves a fraction of the remaining gap on
     * each frame until it settles.
     */
    public float displayedValue;
    /**
     * Latest reading from setReading. A null reading shows "--" in the neutral color and animates
     * toward 0.
     */
    public Double value;
    /**
     * Uptime of the previous animation frame, or 0 when no animation is running.
     */
    public long lastFrameTime;
    /**
     * -1 means no accent was given, and onDraw then substitutes its default color, so an accent
     * equal to -1 cannot be chosen.
     */
    public int accentColor;
    /**
     * Red-zone start from setReading. A value of 0 or below means the config default is used.
     */
    public int redThreshold;
    public String style;

    public GaugeView(CarLinkBindingActivity context, String type, String title, String subtitle) {
        super(context);
        this.title = title;
        this.subtitle = subtitle;
        this.scale = type.equals("RPMA") ? new AnalogDial.Scale(8000, 500, 1000, 2000, 1000, 6000) : new AnalogDial.Scale(160, 10, 20, 40, 1, 0);
        // Anti-aliased stroke paint (flag 1 is ANTI_ALIAS_FLAG) shared by arcs, LED blocks and
        // tick lines.
        this.arcPaint = new Paint(1);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.BUTT);
        this.fillPaint = new Paint(1);
        // Shared by drawBoldText and drawFittedText. Centre alignment makes each x passed in the
        // midpoint of the text.
        this.textPaint = new Paint(1);
        textPaint.setTextAlign(Paint.Align.CENTER);
        this.typeface = Typeface.create("sans-serif-black", Typeface.NORMAL);
        this.arcBounds = new RectF();
        this.needlePath = new Path();
        accentColor = -1;
        style = "ring";
    }

    private final boolean getHasRed() {
        int max = scale.getMax();
        int redFrom = getRedFrom();
        // A red zone exists only when its start lies in [1, max). For example, with max 160 a
        // redFrom of 0 or 160 gives no red zone, and every red-related drawing is skipped.
        return 1 <= redFrom && redFrom < max;
    }

    private final int getRedFrom() {
        // A positive redThreshold from setReading overrides the config default; 0 or a negative
        // value falls back to it.
        return redThreshold > 0 ? redThreshold : scale.getRedline();
    }

    /**
     * Static but takes the view so it can reuse its textPaint. Typeface, size and color are set on
     * every call because drawFittedText changes the same paint.
     */
    public static final void drawBoldText(GaugeView gaugeView, Canvas c, String text, float x, float y, float size, int color) {
        Typeface typeface = Typeface.DEFAULT_BOLD;
        Paint paint = gaugeView.textPaint;
        paint.setTypeface(typeface);
        paint.setTextSize(size);
        paint.setColor(color);
        c.drawText(text, x, y, paint);
    }

    /**
     * Canvas y grows downward, so these angles run clockwise from the positive x axis, matching
     * Canvas.drawArc: 0 is right of centre and 90 is straight below.
     */
    public static float polarX(float center, float radius, float degrees) {
        return (radius * ((float) Math.cos(Math.toRadians(degrees)))) + center;
    }

    public static float polarY(float center, float radius, float degrees) {
        return (radius * ((float) Math.sin(Math.toRadians(degrees)))) + center;
    }

    public final float valueToAngle(float reading, float startAngle, float sweep) {
        AnalogDial.Scale gaugeConfig = scale;
        // Maps a reading to start + g(reading, 0, max) / max * sweep. For example, if g yields
        // 4000 on an 8000 scale with start 150 and sweep 240, the angle is 150 + 0.5 * 240 = 270,
        // straight up.
        return (b_2.coerceInFloat(reading, 0.0f, (float) gaugeConfig.getMax()) / gaugeConfig.getMax() * sweep) + startAngle;
    }

    public final void drawArc(float cx, float cy, float radius, float startAngle, float endAngle, float strokeWidth, int color, Canvas c) {
        // Empty or reversed spans are skipped, so callers can pass a value angle at or below the
        // start and nothing is drawn.
        if (endAngle <= startAngle) {
            return;
        }
        RectF rectF = arcBounds;
        // The bounds are rebuilt on every call because arcBounds is one shared RectF.
        // Canvas.drawArc takes a sweep, hence end minus start.
        rectF.set(cx - radius, cy - radius, cx + radius, cy + radius);
        Paint paint = arcPaint;
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        c.drawArc(rectF, startAngle, endAngle - startAngle, false, paint);
    }

    public final void drawProgressArc(float cx, float cy, float radius, float strokeWidth, float startAngle, float sweep, int color, Canvas c) {
        // Splits the progress arc at the red-zone start. The accent part runs up to the smaller of
        // the value angle and the red angle, and only the part past the red start is red. Without
        // a red zone the split sits at the scale end. For example, red at 330 and value at 360
        // draws 150 to 330 in the accent and 330 to 360 in red.
        float valueAngle = valueToAngle(displayedValue, startAngle, sweep);
        float redAngle = getHasRed() ? valueToAngle(getRedFrom(), startAngle, sweep) : startAngle + sweep;
        drawArc(cx, cy, radius, startAngle, Math.min(valueAngle, redAngle), strokeWidth, color, c);
        if (valueAngle > redAngle) {
            drawArc(cx, cy, radius, redAngle, valueAngle, strokeWidth, -50373, c);
        }
    }

    public final void drawFittedText(Canvas c, String text, float x, float y, float size, float maxWidth, int color) {
        Paint paint = this.textPaint;
        Typeface typeface = this.typeface;
        paint.setTypeface(typeface);
        float fittedSize = size;
        paint.setTextSize(fittedSize);
        float measureText = paint.measureText(text);
        // Text width grows roughly in proportion to text size, so scaling by maxWidth / measured
        // makes the text fit. For example, size 100 measuring 300 px against a 240 px limit
        // becomes 80.
        if (measureText > maxWidth) {
            fittedSize = (size * maxWidth) / measureText;
        }
        paint.setTypeface(typeface);
        paint.setTextSize(fittedSize);
        paint.setColor(color);
        c.drawText(text, x, y, paint);
    }

    public final void setReading(Double reading, int color, int redFrom, String style) {
        List list = STYLES;
        boolean known = false;
        // Unknown style names fall back to "ring" before being compared or stored.
        if (list == null || !list.isEmpty()) {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                if (Intrinsics.areEqual(((Pair) it.next()).getFirst(), style)) {
                    known = true;
                    break;
                }
            }
        }
        if (!known) {
            style = "ring";
        }

        Double oldValue = value;
        // Compares primitive values, so two distinct Double objects holding the same number count
        // as equal. A NaN reading never equals the stored one and always causes a redraw.
        boolean equals = reading == null ? oldValue == null : oldValue != null && reading.doubleValue() == oldValue.doubleValue();
        // Nothing changed, so invalidate is skipped and any running animation continues
        // undisturbed.
        if (equals && color == accentColor && redFrom == redThreshold && style.equals(this.style)) {
            return;
        }
        value = reading;
        accentColor = color;
        redThreshold = redFrom;
        this.style = style;
        // Only requests a redraw; onDraw moves displayedValue toward the new value.
        invalidate();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        // Nothing is drawn until layout has given the view a size.
        if (width <= 0.0f || height <= 0.0f) {
            return;
        }

        long uptimeMillis = SystemClock.uptimeMillis();
        long lastTime = lastFrameTime;
        // The first frame of an animation takes a fixed 0.1 step. Later frames use elapsed time
        // over 300 ms, passed through g with bounds 0 and 1; for example, a 16 ms frame covers
        // about 0.053 of the remaining gap.
        float alpha = lastTime == 0 ? 0.1f : b_2.coerceInFloat((float) (uptimeMillis - lastTime) / 300.0f, 0.0f, 1.0f);
        lastFrameTime = uptimeMillis;
        Double reading = value;
        float target = b_2.coerceInFloat(reading != null ? (float) reading.doubleValue() : 0.0f, 0.0f, (float) scale.getMax());
        // Ease the displayed value towards the current reading
        displayedValue += (target - displayedValue) * alpha;
        // Red coloring uses the raw reading rather than displayedValue, so the color switches at
        // once while the arc is still moving.
        boolean inRed = reading != null && getHasRed() && reading.doubleValue() >= ((double) getRedFrom());
        // Color priority is: no reading first, then the red zone, then the accent, with the
        // default color used when accentColor is -1.
        int color = reading == null ? -9735552 : inRed ? -50373 : accentColor == -1 ? -16718432 : accentColor;
        int max = scale.getMax();
        // Scales with max above 1000 round to the nearest 10, for example 2347 becomes
        // round(234.7) = 235, times 10 = 2350. Smaller scales round to a whole number.
        String valueText = reading != null ? max > 1000 ? String.valueOf(Math.round(reading.doubleValue() / 10) * 10) : String.valueOf(Math.round(reading.doubleValue())) : null;
        if (valueText == null) {
            valueText = "--";
        }
        // The header label is 6% of the shorter side but never under 10 dp. For example, a 300 x
        // 200 px view at density 2 gives 12 px, which is raised to 20.
        float labelSize = Math.min(width, height) * 0.06f;
        float minLabelSize = getResources().getDisplayMetrics().density * 10.0f;
        if (labelSize < minLabelSize) {
            labelSize = minLabelSize;
        }
        Locale locale = Locale.ROOT;
        String upperCase = title.toUpperCase(locale);
        int labelStep = scale.getSparse();
        int labelDivisor = scale.getDivide();
        // The switch matches on hashCode and then equals. A style that matches no case, including
        // "ring", leaves the switch and falls into the ring drawing below. Each matched style
        // exits the labelled block with break drawing and skips the ring drawing.
        String str = this.style;
        drawing:
        {
            switch (str.hashCode()) {
                case -1386164858:
                    if (str.equals("blocks")) {
                        float cx = width / 2;
                        // The radius is limited by half the width and by the height left under the
                        // header, where the dial takes 1.74 radii. top then centres header plus
                        // dial vertically, and cy is the dial centre.
                        float radius = Math.min(cx * 0.94f, (height - labelSize * 1.5f) / 1.74f);
                        float headerHeight = labelSize * 1.45f;
                        float top = (height - headerHeight - 1.74f * radius) / 2;
                        float cy = headerHeight + top + radius;
                        float stroke = 0.2f * radius;
                        float arcRadius = radius - stroke / 2;
                        drawBoldText(this, canvas, upperCase, cx, top + labelSize, labelSize, -1);
                        // 32 blocks of 7.5 degrees each cover the 240 degree scale
                        for (int block = 0; block < 32; block++) {
                            float index = block;
                            float blockStart = index * 7.5f + 150.0f;
                            // blockValue is the value at the middle of the block; for example,
                            // block 0 on an 8000 scale is 0.5 * 8000 / 32 = 125. A block lights
                            // once displayedValue reaches that value, and red-zone blocks have
                            // their own lit and unlit colors.
                            float blockValue = (index + 0.5f) * max / 32;
                            boolean blockRed = getHasRed() && blockValue >= getRedFrom();
                            // Trimming 0.9 degrees from each side of a block leaves gaps between
                            // blocks.
                            drawArc(cx, cy, arcRadius, blockStart + 0.9f, blockStart + 7.5f - 0.9f, stroke,
                                    blockValue <= displayedValue ? blockRed ? -50373 : color : blockRed ? -10742764 : -14408668, canvas);
                        }
                        // The check runs before the loop because a step of zero or less could
                        // never reach last.
                        if (labelStep <= 0) {
                            throw new IllegalArgumentException("Step must be positive, was: " + labelStep + ".");
                        }
                        // The loop draws ticks 0, step, 2*step and so on, and stops only when tick
                        // equals last, so last must be reachable exactly from 0 in labelStep
                        // steps. A negative last draws no labels.
                        int last = ProgressionUtilKt.getProgressionLastElement(0, max, labelStep);
                        if (last >= 0) {
                            int tick = 0;
                            while (true) {
                                float angle = valueToAngle(tick, 150.0f, 240.0f);
                                // Integer division by labelDivisor shortens labels; for example,
                                // with a divisor of 1000 the tick 2000 reads "2".
                                String tickLabel = String.valueOf(tick / labelDivisor);
                                float labelRadius = 0.67f * radius;
                                float labelX = polarX(cx, labelRadius, angle);
                                // The small downward shift roughly centres the text on the polar
                                // point, since drawText places its baseline at y.
                                float labelY = 0.045f * radius + polarY(cy, labelRadius, angle);
                                float tickTextSize = 0.12f * radius;
                                drawBoldText(this, canvas, tickLabel, labelX, labelY, tickTextSize, getHasRed() && tick >= getRedFrom() ? -50373 : -1);
                                if (tick == last) {
                                    break;
                                }
                                tick += labelStep;
                            }
                        }
                        drawFittedText(canvas, valueText, cx, 0.21f * radius + cy, radius * 0.62f, radius * 0.96f, color);
                        drawBoldText(this, canvas, subtitle, cx, 0.64f * radius + cy, radius * 0.17f, -1);
                        break drawing;
                    }
                    break;
                case -1049376625:
                    if (str.equals("needle")) {
                        float cx = width / 2;
                        float radius = Math.min(cx * 0.96f, (height - labelSize * 1.5f) / 1.74f);
                        float headerHeight = labelSize * 1.45f;
                        float top = (height - headerHeight - 1.74f * radius) / 2;
                        float cy = headerHeight + top + radius;
                        drawBoldText(this, canvas, upperCase, cx, top + labelSize, labelSize, -1);
                        if (getHasRed()) {
                            // The red band runs from the red-zone start to 390, the end of the 150
                            // + 240 sweep.
                            drawArc(cx, cy, radius * 0.97f, valueToAngle(getRedFrom(), 150.0f, 240.0f), 390.0f, radius * 0.06f, -50373, canvas);
                        }
                        int tickStep = scale.getMinor();
                        if (tickStep <= 0) {
                            throw new IllegalArgumentException("Step must be positive, was: " + tickStep + ".");
                        }
                        int last = ProgressionUtilKt.getProgressionLastElement(0, max, tickStep);
                        if (last >= 0) {
                            int tick = 0;
                            while (true) {
                                float angle = valueToAngle(tick, 150.0f, 240.0f);
                                // majorTickStep decides which ticks are major. Major ticks are
                                // longer and thicker, and only they get labels.
                                boolean major = tick % scale.getMajor() == 0;
                                int tickColor = (getHasRed() && tick >= getRedFrom()) ? -50373 : -1;
                                float inner = (major ? 0.79f : 0.86f) * radius;
                                this.arcPaint.setColor(tickColor);
                                this.arcPaint.setStrokeWidth((major ? 0.04f : 0.018f) * radius);
                                float outer = 0.93f * radius;
                                // Each tick is a radial line from 0.93 r inward to 0.79 r for
                                // major ticks or 0.86 r for minor ticks.
                                canvas.drawLine(polarX(cx, outer, angle), polarY(cy, outer, angle), polarX(cx, inner, angle), polarY(cy, inner, angle), this.arcPaint);
                                if (major) {
                                    String tickLabel = String.valueOf(tick / labelDivisor);
                                    float labelRadius = 0.64f * radius;
                                    drawBoldText(this, canvas, tickLabel, polarX(cx, labelRadius, angle), 0.055f * radius + polarY(cy, labelRadius, angle), 0.155f * radius, tickColor);
                                }
                                if (tick == last) {
                                    break;
                                }
                                tick += tickStep;
                            }
                        }
                        float needleAngle = valueToAngle(displayedValue, 150.0f, 240.0f);
                        // Adding 90 degrees gives the direction across the needle. cos and sin are
                        // the half base width, 0.035 r, along that direction.
                        double radians = Math.toRadians(needleAngle + 90.0d);
                        float cos = ((float) Math.cos(radians)) * radius * 0.035f;
                        float sin = ((float) Math.sin(radians)) * radius * 0.035f;
                        // A negative radius places the tail point 0.1 r behind the centre,
                        // opposite the tip, so the triangle's base lies past the hub.
                        float tailRadius = -radius * 0.1f;
                        float tailX = polarX(cx, tailRadius, needleAngle);
                        float tailY = polarY(cy, tailRadius, needleAngle);
                        // needlePath is reused, so it must be reset before each frame's triangle
                        // is built.
                        this.needlePath.reset();
                        float tipRadius = radius * 0.86f;
                        this.needlePath.moveTo(polarX(cx, tipRadius, needleAngle), polarY(cy, tipRadius, needleAngle));
                        this.needlePath.lineTo(tailX + cos, tailY + sin);
                        this.needlePath.lineTo(tailX - cos, tailY - sin);
                        this.needlePath.close();
                        this.fillPaint.setColor(color);
                        canvas.drawPath(this.needlePath, this.fillPaint);
                        this.fillPaint.setColor(-1);
                        // The hub is drawn after the needle so it covers the needle's base.
                        canvas.drawCircle(cx, cy, radius * 0.07f, this.fillPaint);
                        drawFittedText(canvas, valueText, cx, (0.54f * radius) + cy, radius * 0.4f, radius * 0.72f, color);
                        drawBoldText(this, canvas, subtitle, cx, (radius * 0.71f) + cy, radius * 0.14f, -1);
                        break drawing;
                    }
                    break;
                case 98347461:
                    if (str.equals("giant")) {
                        float cx = width / 2;
                        // The dial is a semicircle from 180 to 360, running left through the top
                        // to the right, so it needs only 1.56 radii of height under the header.
                        float headerHeight = 1.5f * labelSize;
                        float available = height - headerHeight;
                        float radius = Math.min(cx * 0.92f, available / 1.56f);
                        float top = (available - 1.56f * radius) / 2;
                        float stroke = radius * 0.15f;
                        drawBoldText(this, canvas, upperCase, cx, top + labelSize, labelSize, -1);
                        float arcRadius = radius - stroke / 2;
                        float cy = top + headerHeight + radius;
                        // The background track is drawn first, then the red-zone track, then the
                        // progress arc. This order keeps the progress arc visible on top.
                        drawArc(cx, cy, arcRadius, 180.0f, 360.0f, stroke, -14408668, canvas);
                        if (getHasRed()) {
                            drawArc(cx, cy, arcRadius, valueToAngle(getRedFrom(), 180.0f, 180.0f), 360.0f, stroke, -10742764, canvas);
                        }
                        drawProgressArc(cx, cy, arcRadius, stroke, 180.0f, 180.0f, color, canvas);
                        if (labelStep <= 0) {
                            throw new IllegalArgumentException("Step must be positive, was: " + labelStep + ".");
                        }
                        int last = ProgressionUtilKt.getProgressionLastElement(0, max, labelStep);
                        if (last >= 0) {
                            int tick = 0;
                            while (true) {
                                float angle = valueToAngle(tick, 180.0f, 180.0f);
                                this.arcPaint.setColor((getHasRed() && tick >= getRedFrom()) ? -50373 : -1);
                                this.arcPaint.setStrokeWidth(0.022f * radius);
                                float outer = 0.83f * radius;
                                float inner = 0.77f * radius;
                                canvas.drawLine(polarX(cx, outer, angle), polarY(cy, outer, angle), polarX(cx, inner, angle), polarY(cy, inner, angle), this.arcPaint);
                                if (tick == last) {
                                    break;
                                }
                                tick += labelStep;
                            }
                        }
                        float subtitleSize = 0.2f * radius;
                        // The value text may span up to 1.3 r and is shrunk to fit.
                        drawFittedText(canvas, valueText, cx, cy + subtitleSize, 0.84f * radius, radius * 1.3f, color);
                        float scaleY = 0.17f * radius + cy;
                        float scaleTextSize = radius * 0.14f;
                        drawBoldText(this, canvas, "0", cx - arcRadius, scaleY, scaleTextSize, -1);
                        // The end label shows max / labelDivisor. It turns red whenever a red zone
                        // exists, because that zone always extends to max.
                        drawBoldText(this, canvas, String.valueOf(max / labelDivisor), cx + arcRadius - 0.02f * radius, scaleY, scaleTextSize,
                                getHasRed() ? -50373 : -1);
                        drawBoldText(this, canvas, subtitle, cx, cy + (radius * 0.52f), subtitleSize, -1);
                        break drawing;
                    }
                    break;
            }
            // Ring drawing, also used for any style that matches no case: a 240 degree arc from
            // 150 to 390 that leaves a gap at the bottom.
            float cx = width / 2;
            float radius = Math.min(cx * 0.94f, (height - labelSize * 1.5f) / 1.74f);
            float headerHeight = labelSize * 1.45f;
            float top = (height - headerHeight - 1.74f * radius) / 2;
            float stroke = radius * 0.17f;
            drawBoldText(this, canvas, upperCase, cx, top + labelSize, labelSize, -1);
            float cy = headerHeight + top + radius;
            float arcRadius = radius - stroke / 2;
            // The track, the red track and then the progress arc are drawn in that order so the
            // progress arc stays on top.
            drawArc(cx, cy, arcRadius, 150.0f, 390.0f, stroke, -14408668, canvas);
            if (getHasRed()) {
                drawArc(cx, cy, arcRadius, valueToAngle(getRedFrom(), 150.0f, 240.0f), 390.0f, stroke, -10742764, canvas);
            }
            drawProgressArc(cx, cy, arcRadius, stroke, 150.0f, 240.0f, color, canvas);
            if (labelStep <= 0) {
                throw new IllegalArgumentException("Step must be positive, was: " + labelStep + ".");
            }
            int last = ProgressionUtilKt.getProgressionLastElement(0, max, labelStep);
            if (last >= 0) {
                int tick = 0;
                while (true) {
                    float angle = valueToAngle(tick, 150.0f, 240.0f);
                    String tickLabel = String.valueOf(tick / labelDivisor);
                    float labelRadius = 0.7f * radius;
                    drawBoldText(this, canvas, tickLabel, polarX(cx, labelRadius, angle), (radius * 0.05f) + polarY(cy, labelRadius, angle), radius * 0.13f,
                            (getHasRed() && tick >= getRedFrom()) ? -50373 : -1);
                    if (tick == last) {
                        break;
                    }
                    tick += labelStep;
                }
            }
            float valueSize = radius * 0.66f;
            drawFittedText(canvas, valueText, cx, (0.22f * radius) + cy, valueSize, radius * 1.02f, color);
            // The subtitle text size equals the arc stroke width.
            drawBoldText(this, canvas, subtitle, cx, cy + valueSize, stroke, -1);
        }

        // Keep animating until the displayed value has settled
        if (Math.abs(target - displayedValue) > max / 3000.0f) {
            // The settle threshold is max / 3000, for example about 2.67 on an 8000 scale or 0.053
            // on a 160 scale. Another frame is requested until the gap falls below it.
            postInvalidateOnAnimation();
            return;
        }
        // Snapping to target and clearing lastFrameTime ends the animation. The next change then
        // starts with the fixed 0.1 step instead of a step based on the idle time.
        displayedValue = target;
        lastFrameTime = 0L;
    }
}
