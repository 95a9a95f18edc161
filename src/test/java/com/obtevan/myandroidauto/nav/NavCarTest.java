package com.obtevan.myandroidauto.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;

import app.geo.LatLng;

import androidx.car.app.model.DurationSpan;
import androidx.car.app.model.MessageTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.SearchTemplate;
import androidx.car.app.navigation.NavigationManager;
import androidx.car.app.navigation.model.MessageInfo;
import androidx.car.app.navigation.model.NavigationTemplate;
import androidx.car.app.navigation.model.RoutePreviewNavigationTemplate;
import androidx.car.app.navigation.model.RoutingInfo;

import com.obtevan.myandroidauto.CarHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 6: the car app, opened by the host stand-in as Android Auto opens it. */
@RunWith(RobolectricTestRunner.class)
public class NavCarTest {
    /**
     * The opened host; press, type and settle act on it, and template returns what is on screen.
     */
    private CarHost car;

    @Before
    public void open() throws Exception {
        standin.web.WebStandIn.startAndInstall();
        // The start fix is set before opening, so the engine already has a position when search
        // and routing begin.
        CarHost.gps("21.2453,81.6300");
        car = CarHost.open();
    }

    /**
     * The car's navigation service, fetched on each call, so checks see whether guidance is
     * reported as running.
     */
    private NavigationManager navigationManager() {
        return car.session().getCarContext().getCarService(NavigationManager.class);
    }

    @Test
    public void searchPreviewGuideRerouteStop() throws Exception {
        NavigationTemplate idle = (NavigationTemplate) car.template();
        // With no destination the screen shows a message titled "Where to?".
        assertEquals("Where to?", ((MessageInfo) idle.getNavigationInfo()).getTitle().toString());

        car.press("Search");
        car.type("petrol");
        SearchTemplate found = (SearchTemplate) car.template();
        // At least three results are expected for "petrol"; the exact count is not pinned.
        assertTrue(found.getItemList().getItems().size() >= 3);

        car.press("HP Petrol Pump");
        RoutePreviewNavigationTemplate preview = (RoutePreviewNavigationTemplate) car.template();
        assertEquals("HP Petrol Pump", preview.getTitle().toString());
        // The first row's title carries exactly one DurationSpan for the route's travel time.
        Spanned summary = (Spanned) ((Row) preview.getItemList().getItems().get(0)).getTitle().toCharSequence();
        assertEquals(1, summary.getSpans(0, summary.length(), DurationSpan.class).length);

        car.press("Start");
        NavigationTemplate guiding = (NavigationTemplate) car.template();
        RoutingInfo step = (RoutingInfo) guiding.getNavigationInfo();
        assertFalse(step.isLoading());
        // The remaining time is kept so the reroute can be shown to change the estimate.
        long leftBefore = guiding.getDestinationTravelEstimate().getRemainingTimeSeconds();
        assertTrue(leftBefore > 0);
        assertTrue(navigationManager().isNavigating());

        // Three precise fixes over a kilometre off the route: the engine asks for a new route from there.
        CarHost.gps("21.2400,81.6200");
        CarHost.gps("21.2401,81.6200");
        CarHost.gps("21.2402,81.6200");
        // Settles queued work so the new route is on screen before it is read.
        car.settle();
        NavigationTemplate rerouted = (NavigationTemplate) car.template();
        assertFalse(((RoutingInfo) rerouted.getNavigationInfo()).isLoading());
        assertNotEquals(leftBefore, rerouted.getDestinationTravelEstimate().getRemainingTimeSeconds());

        car.press("Stop");
        assertTrue(((NavigationTemplate) car.template()).getNavigationInfo() instanceof MessageInfo);
        assertFalse(navigationManager().isNavigating());
    }

    @Test
    public void hostStopEndsGuidanceAndBlankSearchIsIgnored() throws Exception {
        car.press("Search");
        car.type("   ");
        // A blank query leaves the result list empty.
        assertTrue(((SearchTemplate) car.template()).getItemList().getItems().isEmpty());
        car.type("no such place zzz");
        // A query with no matches shows the no-places message instead of rows.
        assertEquals("No places found.", ((SearchTemplate) car.template()).getItemList().getNoItemsMessage().toString());
        car.type("HP Petrol");
        car.press("HP Petrol Pump");
        car.press("Start");
        assertTrue(navigationManager().isNavigating());

        // The head unit's own stop button reaches the engine through the session's callback.
        navigationManager().onStopNavigation();
        car.settle();
        assertTrue(((NavigationTemplate) car.template()).getNavigationInfo() instanceof MessageInfo);
    }

    @Test
    public void offRouteRulesAndMissingPosition() throws Exception {
        // A separate engine on the same car context has no position yet, so the preview fails
        // through the callback's error argument.
        NavEngine engine = new NavEngine(car.session().getCarContext());
        String[] error = new String[1];
        Place pump = new Place("HP Petrol Pump", "", new LatLng(21.2553, 81.65));
        // The callback is a Kotlin function type, so the Java lambda must return
        // kotlin.Unit.INSTANCE.
        engine.previewRoute(pump, (route, err) -> { error[0] = err; return kotlin.Unit.INSTANCE; });
        assertEquals("Your location is not known yet.", error[0]);

        // Fixes from the car's GPS feed drive the same engine.
        engine.injectLocation(21.2453, 81.6300, 0f, null, null, 5f, true);
        // Previews again with a known position; settle lets the route arrive before
        // startNavigation.
        engine.previewRoute(pump, (route, err) -> kotlin.Unit.INSTANCE);
        car.settle();
        engine.startNavigation();
        assertTrue(engine.getNavigating());
        // Rough fixes (accuracy over 35 m) never count as off the route.
        for (int i = 0; i < 4; i++) engine.injectLocation(21.2400, 81.6200, 0f, null, null, 80f, true);
        assertFalse(engine.getRerouting());
        // Two precise off-route fixes are not enough, and the four rough ones before them added
        // nothing.
        for (int i = 0; i < 2; i++) engine.injectLocation(21.2400, 81.6200, 0f, null, null, 5f, true);
        assertFalse(engine.getRerouting());
        // The third precise fix reaches the count of three, and rerouting starts.
        engine.injectLocation(21.2400, 81.6200, 0f, null, null, 5f, true);
        assertTrue(engine.getRerouting());
    }
}
