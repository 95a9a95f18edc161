/*
 * Stand-in for androidx.car.app's RoutingInfo: turn-by-turn info, the current step and the distance to it, or a
 * loading state while a route is being worked out.
 */
package androidx.car.app.navigation.model;

import androidx.car.app.model.Distance;

public final class RoutingInfo implements NavigationInfo {
    private final boolean loading;
    private final Step currentStep;
    private final Distance currentDistance;

    private RoutingInfo(boolean loading, Step currentStep, Distance currentDistance) {
        this.loading = loading;
        this.currentStep = currentStep;
        this.currentDistance = currentDistance;
    }

    public boolean isLoading() {
        return loading;
    }

    public Step getCurrentStep() {
        return currentStep;
    }

    public Distance getCurrentDistance() {
        return currentDistance;
    }

    @Override
    public String toString() {
        return loading ? "RoutingInfo[loading]" : "RoutingInfo[step: " + currentStep + ", in " + currentDistance + "]";
    }

    public static final class Builder {
        private boolean loading;
        private Step currentStep;
        private Distance currentDistance;

        public Builder() {
        }

        public Builder setLoading(boolean loading) {
            this.loading = loading;
            return this;
        }

        public Builder setCurrentStep(Step currentStep, Distance currentDistance) {
            if (currentStep == null || currentDistance == null) {
                throw new NullPointerException("currentStep and currentDistance");
            }
            this.currentStep = currentStep;
            this.currentDistance = currentDistance;
            return this;
        }

        public RoutingInfo build() {
            if (loading && currentStep != null) {
                throw new IllegalStateException("The routing info is set to loading but is not empty");
            }
            if (!loading && currentStep == null) {
                throw new IllegalStateException("Current step must be set");
            }
            return new RoutingInfo(loading, currentStep, currentDistance);
        }
    }
}
