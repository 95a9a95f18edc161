/*
 * Produces grayscale copies of bitmaps by drawing them through a color-matrix filter. The filter
 * is created lazily on first use and shared by all calls.
 */
package app.geo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import kotlin.Lazy;
import kotlin.LazyKt;

/** Desaturated copies of bitmaps. */
public abstract class BitmapGrayscale {

	/** New bitmap with a copy of [bitmap] drawn through the grayscale filter; ARGB_8888 when [bitmap] has no config. */
	public static Bitmap toGrayscale(Bitmap bitmap) {
		Bitmap out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
				bitmap.getConfig() == null ? Bitmap.Config.ARGB_8888 : bitmap.getConfig());
		Paint paint = new Paint();
		paint.setColorFilter((ColorMatrixColorFilter) grayscaleFilter.getValue());
		// Drawing at 0,0 onto a same-size canvas covers every pixel, and the source bitmap is only
		// read.
		new Canvas(out).drawBitmap(bitmap, 0f, 0f, paint);
		return out;
	}

	public static final Lazy<?> grayscaleFilter = LazyKt.lazy(GrayscaleMatrix.INSTANCE);
}
