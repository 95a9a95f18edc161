/*
 * Previews the route to one destination before navigation starts, picking one of three templates
 * from the pending flag and the route field. The constructor marks the screen pending, passes
 * itself to its lifecycle as an observer and asks the GpsTracker for a route, handing it an a_2
 * that wraps this screen. The onDestroy callback clears the route on the tracker again.
 * onGetTemplate returns a message template when pending is
 * false but no route is set, and a route preview with no items while the route is still missing.
 * Once a route is set, it returns a preview with one summary row and a close action.
 */
package com.obtevan.myandroidauto.nav;

import A1.a_2;

import J.c;

import app.geo.GpsTracker;
import app.geo.Place;
import app.geo.PopScreensAction;
import app.geo.Route;
import app.geo.RouteStep;

import app.media.AsyncScheduler;

import android.content.Context;

import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.MessageTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.car.app.navigation.model.RoutePreviewNavigationTemplate;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.ArrayList;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

public final class RoutePreviewScreen extends Screen implements DefaultLifecycleObserver {
    public final GpsTracker engine;
    public final MapScreen mapScreen;
    public final Place destination;
    public Route route;
    public boolean pending;
    public String title;

    public RoutePreviewScreen(CarContext carContext, GpsTracker engine, MapScreen mapScreen, Place destination) {
        super(carContext);
        this.engine = engine;
        this.mapScreen = mapScreen;
        this.destination = destination;
        this.pending = true;
        getLifecycle().addObserver(this);
        engine.requestRoute(destination, new a_2(4, this));

    }

    @Override
    public final void onDestroy(LifecycleOwner owner) {
        this.engine.clearRoute();
    }

    @Override
    public final Template onGetTemplate() {
        Route route;
        Context ctx = getCarContext();
        boolean pending = this.pending;
        route = this.route;
        Object firstRoad = null;
        // The lookup finished without a route: show a message instead of the preview
        if (!pending && route == null) {
            String message = this.title;
            if (message == null) {
                // A null title falls back to a string resource. An empty but non-null title is
                // kept instead and then fails the emptiness check of build() below, so
                // onGetTemplate throws IllegalStateException.
                message = ctx.getString(2131362121);
            }
            MessageTemplate.Builder messageBuilder = new MessageTemplate.Builder(message);
            // The destination name becomes the title after the builder's text check. Action.BACK
            // is checked against the header constraints before it is set as the header action.
            messageBuilder.setTitle(destination.name);
            messageBuilder.setHeaderAction(Action.BACK);
            return messageBuilder.build();
        }


        RoutePreviewNavigationTemplate.Builder nav = new RoutePreviewNavigationTemplate.Builder();

        nav.setTitle(destination.name);

        nav.setHeaderAction(Action.BACK);

        // The no-pending, no-route case has already returned, so a null route here always means
        // the lookup is still pending. The builder's loading flag is set and the template is built
        // without an item list or a close action.
        if (route == null) {
            nav.setLoading(true);
            return nav.build();
        }


        // The summary string resource gets two arguments: the route's distance and its duration,
        // each formatted by AsyncScheduler.
        String summary = ctx.getString(2131362241, AsyncScheduler.formatDistance(route.distance), AsyncScheduler.formatDuration(route.duration));

        ArrayList steps = route.steps;
        int size = CollectionsKt.collectionSizeOrDefault(steps, 10);
        ArrayList stepRoads = new ArrayList<>(size);
        for (RouteStep step : (ArrayList<RouteStep>) steps) {
            stepRoads.add(step.roadName);
        }

        // First step road name that is not blank
        for (Object road : stepRoads) {
            // For road names "", "Main St" and "Elm St" the loop picks "Main St". If every name is
            // blank, firstRoad stays null and the row gets no second text line.
            if (!StringsKt.isBlank((String) road)) {
                firstRoad = road;
                break;
            }
        }

        String string = (String) firstRoad;

        Row.Builder row = new Row.Builder();
        row.setTitle(summary);

        if (string != null) {

            // The first non-blank road name is wrapped in another string resource and checked by
            // the row builder before it is added to the row's texts.
            String roadName = ctx.getString(2131362334, string);
            row.addText(roadName);

        }
        Row kk = row.build();

        ItemList.Builder routeList = new ItemList.Builder();

        // The list gets a selection listener, c(27). setItemList further down requires one
        // whenever the list has items, and here the list always holds the single summary row.
        routeList.setOnSelectedListener(new c(27));

        routeList.addItem(kk);

        ItemList itemList = routeList.build();

        // setItemList enforces the route-list rules. Every item must be a Row with a distance
        // or duration span in its title or texts, and no row may use image type 2. A non-empty
        // list also needs a selection listener. Any breach throws IllegalArgumentException out of
        // onGetTemplate.
        nav.setItemList(itemList);

        // The close action is a text-only Action titled from a string resource, and its click runs
        // PopScreensAction with this screen. An empty title is rejected before the action is set
        // as the navigate action.
        Action.Builder closeAction = new Action.Builder();
        String string2 = ctx.getString(2131362268);

        closeAction.setTitle(string2);
        closeAction.setOnClickListener(new PopScreensAction(this));

        Action action2 = closeAction.build();

        nav.setNavigateAction(action2);

        return nav.build();

    }

}
