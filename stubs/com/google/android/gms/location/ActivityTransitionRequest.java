/*
 * Stand-in for Google Play services' ActivityTransitionRequest: the set of transitions an app asks to hear of, each
 * at most once.
 */
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Unlike Play services' request, which is a SafeParcelable with setTag, this stub is not
 * Parcelable. matches() exists only here, for the stub's delivery side.
 */
public class ActivityTransitionRequest {
    private final List<ActivityTransition> transitions;

    public ActivityTransitionRequest(List<ActivityTransition> transitions) {
        if (transitions == null) {
            throw new NullPointerException("transitions can't be null");
        }
        if (transitions.isEmpty()) {
            throw new IllegalArgumentException("transitions can't be empty.");
        }
        if (new HashSet<>(transitions).size() != transitions.size()) {
            throw new IllegalArgumentException("Found duplicated transition: " + transitions + ".");
        }
        this.transitions = Collections.unmodifiableList(new ArrayList<>(transitions));
    }

    /** Whether an event is one of the requested transitions. */
    boolean matches(ActivityTransitionEvent event) {
        return transitions.contains(new ActivityTransition(event.getActivityType(), event.getTransitionType()));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ActivityTransitionRequest
                && new HashSet<>(((ActivityTransitionRequest) other).transitions).equals(new HashSet<>(transitions));
    }

    @Override
    public int hashCode() {
        return new HashSet<>(transitions).hashCode();
    }

    @Override
    public String toString() {
        return "ActivityTransitionRequest [mTransitions=" + transitions + "]";
    }
}
