/*
 * Stand-in for androidx.car.app's DurationSpan: marks a stretch of a CarText as a duration (in seconds) the host
 * formats itself.
 */
package androidx.car.app.model;

import android.text.TextPaint;
import android.text.style.CharacterStyle;

public final class DurationSpan extends CharacterStyle {
    private final long durationSeconds;

    private DurationSpan(long durationSeconds) {
        this.durationSeconds = durationSeconds;
    }

    public static DurationSpan create(long durationSeconds) {
        return new DurationSpan(durationSeconds);
    }

    public long getDurationSeconds() {
        return durationSeconds;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
    }
}
