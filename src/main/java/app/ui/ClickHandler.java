/*
 * A tap on one of NavActivity's route-choice cards: kind 0 makes route option [index] of the navigator's last request
 * the loaded route, unless guidance runs (the route is fixed then) or the index is out of range.
 */
package app.ui;

import android.view.View;

import app.geo.GpsTracker;
import app.geo.Route;

import kotlin.collections.CollectionsKt;

public final class ClickHandler implements View.OnClickListener {
    public final int index;
    public final int kind;
    public final GpsTracker navigator;

    public ClickHandler(int index, int kind, GpsTracker navigator) {
        this.index = index;
        this.kind = kind;
        this.navigator = navigator;
    }

    @Override
    public final void onClick(View v) {
        switch (this.kind) {
            default:
                GpsTracker nav = this.navigator;
                if (nav.navigating) return;
                Route chosen = (Route) CollectionsKt.getOrNull(nav.routeOptions, this.index);
                if (chosen == null) return;
                nav.pendingRoute = chosen;
                // Listeners redraw the map and the cards with the new route highlighted.
                nav.notifyListeners();
        }
    }
}
