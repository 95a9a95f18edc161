/*
 * Holds the process-wide bitmap pixel format; volatile makes changes visible to other threads.
 */
package app.ui;

import android.graphics.Bitmap;

public abstract class ImageConfig {
    public static volatile Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
}
