/*
 * The lazy initializer of BitmapGrayscale's shared filter: a colour filter with saturation 0, which
 * draws every pixel in its grey tone.
 */
package app.geo;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class GrayscaleMatrix extends Lambda implements Function0 {
    public static final GrayscaleMatrix INSTANCE = new GrayscaleMatrix();

    public GrayscaleMatrix() {
        super(0);
    }

    @Override
    public final Object invoke() {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0f);
        return new ColorMatrixColorFilter(matrix);
    }
}
