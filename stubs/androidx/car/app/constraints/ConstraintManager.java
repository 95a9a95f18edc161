/*
 * Stand-in for androidx.car.app's ConstraintManager: the host's limits on what a template may hold, such as how many
 * rows a list may show. The stand-in host keeps one limit per content type.
 */
package androidx.car.app.constraints;

import androidx.car.app.CarContext;

public class ConstraintManager {
    public static final int CONTENT_LIMIT_TYPE_LIST = 0;
    public static final int CONTENT_LIMIT_TYPE_GRID = 1;
    public static final int CONTENT_LIMIT_TYPE_PLACE_LIST = 2;
    public static final int CONTENT_LIMIT_TYPE_ROUTE_LIST = 3;
    public static final int CONTENT_LIMIT_TYPE_PANE = 4;

    /** The stand-in host's limits, indexed by content type. */
    private final int[] limits = {6, 6, 6, 3, 4};

    public ConstraintManager(CarContext carContext) {
    }

    public int getContentLimit(int contentLimitType) {
        if (contentLimitType < 0 || contentLimitType >= limits.length) {
            throw new IllegalArgumentException("Unknown content limit type: " + contentLimitType);
        }
        return limits[contentLimitType];
    }
}
