/*
 * Stand-in for androidx.core's IconCompat: an icon named by a drawable resource of a package; loadDrawable gets the
 * drawable from the given context's resources.
 */
package androidx.core.graphics.drawable;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class IconCompat {
    public static final int TYPE_RESOURCE = 2;

    private final String resPackage;
    private final int resId;

    private IconCompat(String resPackage, int resId) {
        this.resPackage = resPackage;
        this.resId = resId;
    }

    public static IconCompat createWithResource(Context context, int resId) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }
        return new IconCompat(context.getPackageName(), resId);
    }

    public int getType() {
        return TYPE_RESOURCE;
    }

    public int getResId() {
        return resId;
    }

    public String getResPackage() {
        return resPackage;
    }

    public Drawable loadDrawable(Context context) {
        return context.getDrawable(resId);
    }

    @Override
    public String toString() {
        return "Icon(resource " + resPackage + ":0x" + Integer.toHexString(resId) + ")";
    }
}
