/*
 * Stand-in for androidx.car.app's NavigationTemplate: the map screen's template, the screen's action strip, the
 * map's action strip, the info shown over the map (RoutingInfo or MessageInfo), the travel estimate to the
 * destination, and the PanModeListener (reached by the host via getPanModeDelegate).
 */
package androidx.car.app.navigation.model;

import androidx.car.app.OnDoneCallback;
import androidx.car.app.model.ActionStrip;
import androidx.car.app.model.Template;

public final class NavigationTemplate implements Template {
    private final ActionStrip actionStrip;
    private final ActionStrip mapActionStrip;
    private final NavigationInfo navigationInfo;
    private final TravelEstimate destinationTravelEstimate;
    private final PanModeDelegate panModeDelegate;

    private NavigationTemplate(Builder builder) {
        this.actionStrip = builder.actionStrip;
        this.mapActionStrip = builder.mapActionStrip;
        this.navigationInfo = builder.navigationInfo;
        this.destinationTravelEstimate = builder.destinationTravelEstimate;
        // Here the listener runs at once on the caller's thread, and a RuntimeException is
        // rethrown after onFailure. The library instead dispatches the call to the main thread and
        // only reports a failure to the callback.
        this.panModeDelegate = builder.panModeListener == null ? null : (isInPanMode, callback) -> {
            try {
                builder.panModeListener.onPanModeChanged(isInPanMode);
            } catch (RuntimeException e) {
                if (callback != null) {
                    callback.onFailure(e.toString());
                }
                throw e;
            }
            if (callback != null) {
                callback.onSuccess(null);
            }
        };
    }

    public ActionStrip getActionStrip() {
        return actionStrip;
    }

    public ActionStrip getMapActionStrip() {
        return mapActionStrip;
    }

    public NavigationInfo getNavigationInfo() {
        return navigationInfo;
    }

    public TravelEstimate getDestinationTravelEstimate() {
        return destinationTravelEstimate;
    }

    public PanModeDelegate getPanModeDelegate() {
        return panModeDelegate;
    }

    @Override
    public String toString() {
        return "NavigationTemplate[info: " + navigationInfo + ", estimate: " + destinationTravelEstimate + "]";
    }

    public static final class Builder {
        private ActionStrip actionStrip;
        private ActionStrip mapActionStrip;
        private NavigationInfo navigationInfo;
        private TravelEstimate destinationTravelEstimate;
        private PanModeListener panModeListener;

        public Builder() {
        }

        public Builder setActionStrip(ActionStrip actionStrip) {
            this.actionStrip = actionStrip;
            return this;
        }

        public Builder setMapActionStrip(ActionStrip mapActionStrip) {
            this.mapActionStrip = mapActionStrip;
            return this;
        }

        public Builder setPanModeListener(PanModeListener panModeListener) {
            this.panModeListener = panModeListener;
            return this;
        }

        public Builder setNavigationInfo(NavigationInfo navigationInfo) {
            this.navigationInfo = navigationInfo;
            return this;
        }

        public Builder setDestinationTravelEstimate(TravelEstimate destinationTravelEstimate) {
            this.destinationTravelEstimate = destinationTravelEstimate;
            return this;
        }

        public NavigationTemplate build() {
            if (actionStrip == null) {
                throw new IllegalStateException("Action strip for this template must be set");
            }
            return new NavigationTemplate(this);
        }
    }
}
