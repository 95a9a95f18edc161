/*
 * Stand-in for androidx.car.app's CarText: a text shown by the host, kept with its spans (such as DistanceSpan and
 * DurationSpan); toCharSequence gives a Spanned copy.
 */
package androidx.car.app.model;

import android.text.SpannableString;

public final class CarText {
    private final SpannableString text;

    private CarText(CharSequence text) {
        this.text = new SpannableString(text);
    }

    public static CarText create(CharSequence text) {
        if (text == null) {
            throw new NullPointerException("text");
        }
        return new CarText(text);
    }

    public static boolean isNullOrEmpty(CarText carText) {
        return carText == null || carText.isEmpty();
    }

    public boolean isEmpty() {
        return text.length() == 0;
    }

    public CharSequence toCharSequence() {
        return new SpannableString(text);
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
