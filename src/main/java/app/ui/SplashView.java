/*
 * Full-screen animated splash that redraws itself every frame from elapsed time and removes itself
 * from its parent when done. onDraw keeps the timeline: the logo enters over 0–900 ms, the title
 * fades in from 450 ms, the subtitle from 750 ms, and a progress bar fills until 2600 ms. After
 * that a 450 ms fade runs, and then the view detaches. onSizeChanged must run before drawing to
 * build the background gradient, and the shared fillPaint is reset after each use because several
 * steps reuse it.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.support.v4.media.session.b_2;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.obtevan.myandroidauto.R;

import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

public final class SplashView extends View {
    public static volatile boolean shown;
    /**
     * Zero means the fade-out has not begun; it is set once, on the first frame at or after 2600
     * ms.
     */
    public long endTime;
    /**
     * Zero means no frame has been drawn yet; the first onDraw stores the clock so all timing is
     * relative to that frame.
     */
    public long startTime;
    public final String label;
    public final Bitmap logo;
    public final float scale;
    public RadialGradient shader;
    public final Paint fillPaint;
    public final Paint strokePaint;
    public final Paint subtitlePaint;
    public final Paint titlePaint;
    public final RectF bounds;

    public SplashView(Context context) {
        super(context);
        this.label = "Phone";
        Bitmap bitmap = null;
        try {
            // If decoding fails or returns null, logo stays null, and onDraw reserves space with a
            // 0.38 aspect ratio but draws no image.
            bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        } catch (Throwable unused) {
        }
        this.logo = bitmap;
        this.scale = getResources().getDisplayMetrics().density;
        // Flags 3 combine ANTI_ALIAS_FLAG and FILTER_BITMAP_FLAG, so the scaled logo is smoothed.
        this.fillPaint = new Paint(3);
        Paint paint = new Paint(1);
        paint.setStyle(Paint.Style.STROKE);
        this.strokePaint = paint;
        Paint paint2 = new Paint(1);
        paint2.setColor(-1);
        paint2.setTextAlign(Paint.Align.CENTER);
        paint2.setTypeface(Typeface.DEFAULT_BOLD);
        paint2.setLetterSpacing(0.02f);
        this.titlePaint = paint2;
        Paint paint3 = new Paint(1);
        paint3.setColor(-14249);
        paint3.setTextAlign(Paint.Align.CENTER);
        paint3.setTypeface(Typeface.create("sans-serif-light", 0));
        paint3.setLetterSpacing(0.45f);
        this.subtitlePaint = paint3;
        this.bounds = new RectF();
        setClickable(true);
        setOnTouchListener(new KeyTouchListener(this, 1));
    }

    /**
     * For t in 0..1 this returns 1 − (1 − t)³; for example, t = 0.5 gives 0.875, so motion starts
     * fast and settles.
     */
    public static float easeOutCubic(float f) {
        float f2 = 1.0f - f;
        return 1.0f - ((f2 * f2) * f2);
    }

    public final void drawGlow(Canvas canvas, float f, float f2, float f3, int i) {
        int i2;
        // A radius of zero or less, or a fully transparent color, draws nothing and skips
        // allocating a gradient.
        if (f3 <= 0.0f || Color.alpha(i) == 0) {
            return;
        }
        Paint paint = this.fillPaint;
        // Masking with 0xFFFFFF drops the alpha byte, so the glow fades from the given color at
        // the center to the same color fully transparent at the edge.
        i2 = i & 16777215;
        paint.setShader(new RadialGradient(f, f2, f3, i, i2, Shader.TileMode.CLAMP));
        canvas.drawCircle(f, f2, f3, paint);
        // fillPaint is shared with the background, logo and bar, so its shader must be cleared
        // before they use it.
        paint.setShader(null);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        long uptimeMillis = SystemClock.uptimeMillis();
        if (this.startTime == 0) {
            this.startTime = uptimeMillis;
        }
        float elapsed = uptimeMillis - this.startTime;
        if (this.endTime == 0 && elapsed >= 2600.0f) {
            this.endTime = uptimeMillis;
        }
        long endTime = this.endTime;
        // fadeOut stays 0 until endTime is set; after that it is the time since endTime over 450
        // ms, passed to b_2.coerceInFloat with bounds 0 and 1.
        float fadeOut = endTime == 0 ? 0.0f : b_2.coerceInFloat(((float) (uptimeMillis - endTime)) / 450.0f, 0.0f, 1.0f);
        if (fadeOut >= 1.0f) {
            ViewParent parent = getParent();
            ViewGroup viewGroup = parent instanceof ViewGroup ? (ViewGroup) parent : null;
            if (viewGroup != null) {
                // Returning without requesting another frame ends the animation loop; if there is
                // no ViewGroup parent, the view stays in place but stops redrawing.
                viewGroup.removeView(this);
            }
            return;
        }
        // View alpha eases from 1 to 0, so halfway through the fade (0.5) the view is at 1 − 0.875
        // = 0.125.
        setAlpha(1.0f - easeOutCubic(fadeOut));
        float width = getWidth();
        float height = getHeight();
        float minSide = Math.min(width, height);
        Paint paint = this.fillPaint;
        // shader is null until onSizeChanged runs, and in that case the rectangle uses the paint's
        // plain color.
        paint.setShader(this.shader);
        canvas.drawRect(0.0f, 0.0f, width, height, paint);
        paint.setShader(null);

        // Background glows drifting slowly over time
        float seconds = elapsed / 1000.0f;
        float slowPhase = seconds * 0.9f;
        // Each glow oscillates around a fixed fraction of the view size with its own speed and
        // phase, so they drift apart.
        drawGlow(canvas, (((float) Math.sin(slowPhase)) * 0.06f + 0.22f) * width,
                (((float) Math.sin(seconds * 0.7f + 1.0f)) * 0.05f + 0.28f) * height, minSide * 0.55f, 855696800);
        float secondGlowX = (((float) Math.sin(seconds * 0.8f + 2.0f)) * 0.05f + 0.8f) * width;
        drawGlow(canvas, secondGlowX, (((float) Math.sin(seconds * 0.6f)) * 0.06f + 0.7f) * height, minSide * 0.6f, 706603446);
        drawGlow(canvas, (((float) Math.sin(seconds * 0.5f + 4.0f)) * 0.07f + 0.65f) * width,
                (((float) Math.sin(slowPhase + 3.0f)) * 0.04f + 0.18f) * height, minSide * 0.4f, 536856663);

        float centerX = width / 2.0f;
        boolean portrait = height > width;
        // In portrait the logo spans 90% of the width; in landscape it is capped at 62% of the
        // width or 1.25 × the shorter side.
        float logoWidth = portrait ? width * 0.9f : Math.min(width * 0.62f, minSide * 1.25f);
        Bitmap bitmap = this.logo;
        // The height keeps the bitmap's aspect; for example, a 512×256 bitmap at logoWidth 900 is
        // drawn 450 tall.
        float logoHeight = bitmap != null ? bitmap.getHeight() * logoWidth / bitmap.getWidth() : 0.38f * logoWidth;
        float appear = easeOutCubic(b_2.coerceInFloat(elapsed / 900.0f, 0.0f, 1.0f));
        float remaining = 1.0f - appear;
        // The logo slides in from the left while appearing
        float logoLeft = centerX - logoWidth / 2.0f - (portrait ? width * 0.12f : width * 0.75f) * remaining;
        float logoTop = height * 0.42f - logoHeight / 2.0f;
        float glowY = 0.93f * logoHeight + logoTop;
        float glowRadius = 0.55f * logoWidth;
        // The glow under the logo grows from transparent to alpha 90 as the logo appears.
        drawGlow(canvas, centerX, glowY, glowRadius, Color.argb((int) (90 * appear), 0, 229, 160));

        // Speed lines streaming behind the logo
        Paint linePaint = this.strokePaint;
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        for (int line = 0; line < 7; line++) {
            float index = line;
            float lineY = (0.11f * index + 0.18f) * logoHeight + logoTop;
            // The % 1 wraps each line back to the start, and the index × 0.37 phase staggers them;
            // after entry, remaining is 0, so lines move at 0.35 of their starting speed.
            float progress = (index * 0.37f + (remaining * 0.65f + 0.35f) * elapsed / 900.0f) % 1.0f;
            int variant = line % 3;
            float length = (variant * 0.12f + 0.25f) * logoWidth;
            // As progress rises the line end moves left by up to 70% of the logo width, so lines
            // stream away from the logo.
            float lineEnd = 0.08f * logoWidth + logoLeft - progress * logoWidth * 0.7f;
            linePaint.setStrokeWidth((line % 2 + 2.0f) * this.scale);
            // Lines fade in over the first 300 ms and fade toward transparent as each one nears
            // its wrap; every third line, variant 2, uses a different color.
            linePaint.setColor(Color.argb((int) (Math.min(1.0f, elapsed / 300.0f) * ((1.0f - progress) * 160)),
                    variant == 2 ? 255 : 128, variant == 2 ? 200 : 255, variant == 2 ? 87 : 216));
            canvas.drawLine(lineEnd - length, lineY, lineEnd, lineY, linePaint);
        }

        RectF rect = this.bounds;
        if (bitmap != null) {
            rect.set(logoLeft, logoTop, logoLeft + logoWidth, logoTop + logoHeight);
            if (portrait) {
                // Only portrait fades the logo in; in landscape it stays fully opaque and relies
                // on the slide.
                paint.setAlpha((int) (255 * appear));
            }
            canvas.drawBitmap(bitmap, null, rect, paint);
            // The alpha is restored because the same paint draws the progress bar track next.
            paint.setAlpha(255);
        }

        // The title starts 450 ms in and takes 700 ms; at 1000 ms the input is 0.786, which eases
        // to about 0.99.
        float titleIn = easeOutCubic(b_2.coerceInFloat((elapsed - 450.0f) / 700.0f, 0.0f, 1.0f));
        Paint title = this.titlePaint;
        title.setTextSize((portrait ? 0.11f : 0.085f) * minSide);
        title.setAlpha((int) (255.0f * titleIn));
        // The title sits 1.25 text heights below the logo and starts 30 dp lower, rising into
        // place as titleIn reaches 1.
        float titleY = (1.0f - titleIn) * 30.0f * this.scale + (title.getTextSize() * 1.25f + (logoTop + logoHeight));
        float halfSpan = 0.3f * minSide;
        title.setShader(new LinearGradient(centerX - halfSpan, 0.0f, centerX + halfSpan, 0.0f, -1, -4589878, Shader.TileMode.CLAMP));
        canvas.drawText("myCarConnect", centerX, titleY, title);

        float subtitleIn = easeOutCubic(b_2.coerceInFloat((elapsed - 750.0f) / 700.0f, 0.0f, 1.0f));
        Paint subtitle = this.subtitlePaint;
        subtitle.setTextSize((portrait ? 0.048f : 0.038f) * minSide);
        subtitle.setAlpha((int) (255.0f * subtitleIn));
        // Locale.ROOT keeps the uppercase result the same regardless of the device language.
        String upperCase = this.label.toUpperCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(upperCase, "toUpperCase(...)");
        canvas.drawText(upperCase, subtitle.getTextSize() * 0.22f + centerX,
                (1.0f - subtitleIn) * 20.0f * this.scale + (subtitle.getTextSize() * 2.1f + titleY), subtitle);

        // Progress bar filling up over the splash duration
        float barWidth = (portrait ? 0.6f : 0.42f) * minSide;
        float barY = portrait ? height * 0.86f : height - minSide * 0.09f;
        // The bar reaches full width exactly when endTime is set at 2600 ms, so it is full when
        // the fade begins.
        float barProgress = b_2.coerceInFloat(elapsed / 2600.0f, 0.0f, 1.0f);
        paint.setColor(587202559);
        float halfBar = barWidth / 2.0f;
        float barLeft = centerX - halfBar;
        float barRight = halfBar + centerX;
        // The shared bounds rect is reused for the 3 dp-tall bar after the logo; the track is
        // drawn first at full width.
        rect.set(barLeft, barY, barRight, 3.0f * this.scale + barY);
        float radius = this.scale * 2.0f;
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setShader(new LinearGradient(barLeft, 0.0f, barRight, 0.0f, -16718432, -14249, Shader.TileMode.CLAMP));
        // Only the right edge changes, so the gradient fill covers the eased share of the track
        // from the left.
        rect.right = easeOutCubic(barProgress) * barWidth + barLeft;
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setShader(null);
        paint.setColor(-1);
        // Requests the next frame on each draw, which keeps the animation running until the fade
        // completes.
        postInvalidateOnAnimation();
    }

    @Override
    public final void onSizeChanged(int i, int i2, int i3, int i4) {
        // The background gradient is centered at 42% height with a radius of 0.75 × the larger
        // side; a 1080×1920 view gives center (540, 806.4) and radius 1440.
        this.shader = new RadialGradient(i / 2.0f, i2 * 0.42f, Math.max(i, i2) * 0.75f, new int[]{-15840700, -16242132, -16512755}, new float[]{0.0f, 0.45f, 1.0f}, Shader.TileMode.CLAMP);
    }
}
