/*
 * Stand-in for androidx.car.app's ActionStrip: a row of actions on a template (the map's buttons, the screen's
 * buttons).
 */
package androidx.car.app.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ActionStrip {
    private final List<Action> actions;

    private ActionStrip(List<Action> actions) {
        this.actions = Collections.unmodifiableList(new ArrayList<>(actions));
    }

    public List<Action> getActions() {
        return actions;
    }

    public static final class Builder {
        private final List<Action> actions = new ArrayList<>();

        public Builder() {
        }

        /**
         * Accepts a second action of the same standard type here, such as two BACK actions; the
         * library's ActionStrip throws IllegalArgumentException for that.
         */
        public Builder addAction(Action action) {
            if (action == null) {
                throw new NullPointerException("action");
            }
            actions.add(action);
            return this;
        }

        public ActionStrip build() {
            if (actions.isEmpty()) {
                throw new IllegalStateException("Action strip must contain at least one action");
            }
            return new ActionStrip(actions);
        }
    }
}
