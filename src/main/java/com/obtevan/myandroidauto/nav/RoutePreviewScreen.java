/*
 * Previews the route to one destination before navigation starts, picking one of three templates
 * from the pending flag and the route field. The constructor marks the screen pending, passes
 * itself to b.a and asks the GpsTracker for a route, handing it an a_2 that wraps this screen. The
 * c callback clears the route on the tracker again. l returns a message template when pending is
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
import android.util.Log;

import androidx.car.app.model.Action;
import androidx.car.app.model.CarText;
import androidx.car.app.model.DistanceSpan;
import androidx.car.app.model.DurationSpan;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.MessageTemplate;
import androidx.car.app.model.N_2;
import androidx.car.app.model.OnClickDelegateImpl;
import androidx.car.app.model.OnSelectedDelegateImpl;
import androidx.car.app.model.Row;
import androidx.car.app.model.Y;
import androidx.car.app.model.q_2;
import androidx.car.app.navigation.model.k_2;
import androidx.car.app.p_2;
import androidx.car.app.v_2;
import androidx.lifecycle.d;
import androidx.lifecycle.o_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

import l.b_2;
import l.e_2;
import l.i_2;

public final class RoutePreviewScreen extends v_2 implements d {
    public final GpsTracker engine;
    public final MapScreen mapScreen;
    public final Place destination;
    public Route route;
    public boolean pending;
    public String title;

    public RoutePreviewScreen(p_2 carContext, GpsTracker engine, MapScreen mapScreen, Place destination) {
        super(carContext);
        this.engine = engine;
        this.mapScreen = mapScreen;
        this.destination = destination;
        this.pending = true;
        b.a(this);
        engine.requestRoute(destination, new a_2(4, this));

    }

    @Override
    public final void c(o_2 owner) {
        this.engine.clearRoute();
    }

    @Override
    public final Y l() {
        Route route;
        Context ctx = this.a;
        boolean pending = this.pending;
        route = this.route;
        Object firstRoad = null;
        // The lookup finished without a route: show a message instead of the preview
        if (!pending && route == null) {
            String message = this.title;
            if (message == null) {
                // A null title falls back to a string resource. An empty but non-null title is
                // kept instead and then fails the emptiness check below, so l throws
                // IllegalStateException.
                message = ctx.getString(2131362121);
            }
            androidx.car.app.model.x_2 messageBuilder = new androidx.car.app.model.x_2();
            messageBuilder.e = new ArrayList<>();
            CarText messageText = messageBuilder.b = CarText.create(message);
            CarText titleText = messageBuilder.a = CarText.create(destination.name);
            // The destination name becomes the title after the e_2.e.b check. Action.BACK is
            // checked against the b_2.l_3 constraints before it is set as the header action.
            e_2.e.b(titleText);
            Action action = Action.BACK;
            b_2 constraints = b_2.l_3;
            Objects.requireNonNull(action);
            constraints.a(Collections.singletonList(action));
            messageBuilder.d = action;
            if (messageText.isEmpty()) {
                throw new IllegalStateException("Message cannot be empty");
            }
            String debugMessage = "" + Log.getStackTraceString(null);
            if (!debugMessage.isEmpty()) {
                messageBuilder.c = CarText.create(debugMessage);
            }
            return new MessageTemplate(messageBuilder);
        }


        k_2 nav = new k_2();

        CarText place = nav.a = CarText.create(destination.name);
        e_2.e.b(place);

        Action action = Action.BACK;
        b_2 constraints = b_2.l_3;
        Objects.requireNonNull(action);
        constraints.a(Collections.singletonList(action));

        nav.e = action;

        // The no-pending, no-route case has already returned, so a null route here always means
        // the lookup is still pending. The builder's b flag is set and the template is built
        // without an item list or a close action.
        if (route == null) {
            nav.b = true;
            return nav.a();
        }


        // The summary string resource gets two arguments: the route's distance and its duration,
        // each formatted by AsyncScheduler.
        String summary = ctx.getString(2131362241, AsyncScheduler.formatDistance(route.distance), AsyncScheduler.formatDuration(route.duration));

        ArrayList steps = route.steps;
        int size = A1.k_2.b0(steps);
        ArrayList stepRoads = new ArrayList<>(size);
        for (RouteStep step : (ArrayList<RouteStep>) steps) {
            stepRoads.add(step.roadName);
        }

        // First step road name that is not blank
        for (Object road : stepRoads) {
            // For road names "", "Main St" and "Elm St" the loop picks "Main St". If every name is
            // blank, firstRoad stays null and the row gets no second text line.
            if (!Q1.p_2.Y((String) road)) {
                firstRoad = road;
                break;
            }
        }

        String string = (String) firstRoad;

        N_2 row = new N_2();
        row.a(summary);

        if (string != null) {

            // The first non-blank road name is wrapped in another string resource and checked by
            // e_2.g.b before it is added to the row's texts.
            String roadName = ctx.getString(2131362334, string);
            Objects.requireNonNull(roadName);
            CarText carText = CarText.create(roadName);
            e_2.g.b(carText);
            row.b.add(CarText.create(roadName));

        }
        if (row.a == null) {
            throw new IllegalStateException("A title must be set on the row");
        }
        Row kk = new Row(row);

        androidx.car.app.model.r_2 routeList = new androidx.car.app.model.r_2();

        // The list gets a selection delegate built from c(27). The check further down requires one
        // whenever the list has items, and here the list always holds the single summary row.
        routeList.c = OnSelectedDelegateImpl.create(new c(27));

        routeList.a.add(kk);

        ItemList itemList = routeList.a();

        // The loops below enforce the route-list rules. Every item must be a Row with a distance
        // or duration span in its title or texts, and no row may use image type 2. A non-empty
        // list also needs a selection delegate. Any breach throws IllegalArgumentException out of
        // l.
        i_2.e.a(itemList);

        for (q_2 item2 : itemList.getItems()) {
            if (!(item2 instanceof Row)) {
                throw new IllegalArgumentException("Item in the list is not a Row");
            }
            Row listRow = (Row) item2;
            if (!d1.a_2.h(listRow, DistanceSpan.class) && !d1.a_2.h(listRow, DurationSpan.class)) {
                throw new IllegalArgumentException("All rows must have either a distance or duration span attached to either its title or texts");
            }

        }
        for (q_2 item2 : itemList.getItems()) {
            if (!(item2 instanceof Row)) {
                throw new IllegalArgumentException("Item in the list is not a Row");
            }
            Row listRow = (Row) item2;
            if (listRow.getImage() != null && listRow.getRowImageType() == 2) {

                throw new IllegalArgumentException("Rows must only use small-sized images");

            }
        }
        if (!itemList.getItems().isEmpty() && itemList.getOnSelectedDelegate() == null) {

            throw new IllegalArgumentException("The OnSelectedListener must be set for the route list");

        }

        nav.d = itemList;

        // The close action is a text-only Action titled from a string resource, and its click runs
        // PopScreensAction with this screen. An empty title is rejected before the action is set
        // as nav.c.
        androidx.car.app.model.a_2 closeAction = new androidx.car.app.model.a_2();
        String string2 = ctx.getString(2131362268);
        Objects.requireNonNull(string2);

        closeAction.a = CarText.create(string2);
        closeAction.c = OnClickDelegateImpl.create(new PopScreensAction(this));

        Action action2 = closeAction.a();

        if (CarText.isNullOrEmpty(action2.getTitle())) {
            throw new IllegalArgumentException("The Action's title cannot be null or empty");
        }

        nav.c = action2;

        return nav.a();

    }

}
