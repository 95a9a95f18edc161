/*
 * Stand-in for androidx.car.app's CarIcon: an image the host draws on an action, maneuver or row.
 */
package androidx.car.app.model;

import androidx.core.graphics.drawable.IconCompat;

public final class CarIcon {
    private final IconCompat icon;

    private CarIcon(IconCompat icon) {
        this.icon = icon;
    }

    public IconCompat getIcon() {
        return icon;
    }

    public static final class Builder {
        private final IconCompat icon;

        public Builder(IconCompat icon) {
            if (icon == null) {
                throw new NullPointerException("icon");
            }
            this.icon = icon;
        }

        public CarIcon build() {
            return new CarIcon(icon);
        }
    }
}
