/*
 * Handles a tap on a search-result row by pushing a route-preview screen for one place. The search
 * screen's car context, GPS tracker and map screen are passed along to it.
 */
package app.geo;

import androidx.car.app.CarContext;
import androidx.car.app.ScreenManager;
import androidx.car.app.model.OnClickListener;

import com.obtevan.myandroidauto.nav.RoutePreviewScreen;

/**
 * Click handler for a search-result row: opens the {@link RoutePreviewScreen}
 * for the chosen place.
 */
public final class RoutePreviewClick implements OnClickListener {
    public final Place route;
    public final SearchResultsScreen screen;

    public RoutePreviewClick(SearchResultsScreen screen, Place route) {
        this.screen = screen;
        this.route = route;
    }

    @Override
    public final void onClick() {
        SearchResultsScreen screen = this.screen;
        Place r = this.route;
        CarContext carContext = screen.getCarContext();
        final ScreenManager sm = carContext.getCarService(ScreenManager.class);
        // Pushing keeps the search screen underneath, so backing out of the preview returns to the
        // results.
        sm.push(new RoutePreviewScreen(carContext, screen.engine, screen.mapScreen, r));
    }
}
