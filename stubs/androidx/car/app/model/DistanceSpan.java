/*
 * Stand-in for androidx.car.app's DistanceSpan: marks a stretch of a CarText as a distance the host formats itself.
 */
package androidx.car.app.model;

import android.text.TextPaint;
import android.text.style.CharacterStyle;

public final class DistanceSpan extends CharacterStyle {
    private final Distance distance;

    private DistanceSpan(Distance distance) {
        this.distance = distance;
    }

    public static DistanceSpan create(Distance distance) {
        return new DistanceSpan(distance);
    }

    public Distance getDistance() {
        return distance;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
    }
}
