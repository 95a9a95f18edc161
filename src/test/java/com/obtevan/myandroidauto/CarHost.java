/*
 * The start command's car host: plays the Android Auto host against the app's car app. open() finds the
 * CarAppService the manifest names, asks it for a session and opens it (the stand-in Session.create); then the top
 * screen's template is printed (title, rows, actions, the navigation info). press(TITLE) presses an action or a row
 * by its title ("Back" is the host's back button), type(TEXT) types and submits a search. After each step the host
 * waits until the app's background work has settled. gps(LAT,LON) plays the phone's GPS: location allowed, one fix.
 */
package com.obtevan.myandroidauto;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import androidx.car.app.AppManager;
import androidx.car.app.CarAppService;
import androidx.car.app.ScreenManager;
import androidx.car.app.Session;
import androidx.car.app.model.Action;
import androidx.car.app.model.ActionStrip;
import androidx.car.app.model.CarText;
import androidx.car.app.model.Item;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.MessageTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.SearchTemplate;
import androidx.car.app.model.Template;
import androidx.car.app.navigation.model.MessageInfo;
import androidx.car.app.navigation.model.NavigationInfo;
import androidx.car.app.navigation.model.NavigationTemplate;
import androidx.car.app.navigation.model.RoutePreviewNavigationTemplate;
import androidx.car.app.navigation.model.RoutingInfo;
import androidx.car.app.navigation.model.TravelEstimate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public final class CarHost {
    public static final String ACTION = "androidx.car.app.CarAppService";

    private final Session session;
    private String lastToast;

    private CarHost(Session session) {
        this.session = session;
    }

    /** Opens the car app's session as the host does when the user starts the app in the car. */
    public static CarHost open() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(ACTION).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(intent, 0);
        if (found.isEmpty()) throw new IllegalStateException("the manifest names no " + ACTION);
        Class<? extends CarAppService> cls = Class.forName(found.get(0).serviceInfo.name).asSubclass(CarAppService.class);
        CarAppService service = Robolectric.buildService(cls, intent).create().get();
        if (!service.createHostValidator().isValidHost("com.google.android.projection.gearhead")) {
            throw new IllegalStateException(cls.getSimpleName() + " refuses the host");
        }
        CarHost host = new CarHost(service.onCreateSession());
        host.session.create(service, intent);
        host.settle();
        return host;
    }

    private static Location lastFix;
    private static Application lastFixApp;

    /**
     * The phone's GPS: location allowed for the app and one fix at "lat,lon" from the GPS provider, with the speed and
     * course of the move from the last fix, as a receiver reports them.
     */
    public static void gps(String latLon) {
        Application app = RuntimeEnvironment.getApplication();
        // The emulated clock starts at boot; a phone has been on a while when its GPS reports (the app's engines hold
        // own fixes back for some seconds after a car fix, counted from boot). Fixes come a second apart.
        long upMs = SystemClock.elapsedRealtime();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1000, 60_000 - upMs)));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        String[] parts = latLon.split(",");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(Double.parseDouble(parts[0].trim()));
        fix.setLongitude(Double.parseDouble(parts[1].trim()));
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        if (lastFix != null && lastFixApp == app) {
            float seconds = Math.max(1f, (fix.getElapsedRealtimeNanos() - lastFix.getElapsedRealtimeNanos()) / 1e9f);
            fix.setSpeed(lastFix.distanceTo(fix) / seconds);
            if (lastFix.distanceTo(fix) > 0) fix.setBearing(lastFix.bearingTo(fix));
        }
        lastFix = fix;
        lastFixApp = app;
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public Session session() {
        return session;
    }

    /** The template the host shows now. */
    public Template template() {
        return session.getCarContext().getCarService(AppManager.class).getTemplate();
    }

    /** Presses the action or row titled [title] on the shown template. */
    public void press(String title) throws Exception {
        Template t = template();
        if (title.equalsIgnoreCase("back")) {
            session.getCarContext().getCarService(ScreenManager.class).pop();
        } else {
            for (Action a : actions(t)) {
                if (a.getTitle() != null && title.equalsIgnoreCase(a.getTitle().toString().trim())) {
                    if (a.getOnClickDelegate() == null) throw new IllegalStateException("\"" + title + "\" has no listener");
                    a.getOnClickDelegate().sendClick(null);
                    settle();
                    return;
                }
            }
            ItemList list = itemList(t);
            List<Item> items = list != null ? list.getItems() : new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                if (!(items.get(i) instanceof Row)) continue;
                Row row = (Row) items.get(i);
                if (!title.equalsIgnoreCase(row.getTitle().toString().trim())) continue;
                if (row.getOnClickDelegate() != null) row.getOnClickDelegate().sendClick(null);
                else if (list.getOnSelectedDelegate() != null) list.getOnSelectedDelegate().sendSelected(i, null);
                else throw new IllegalStateException("row \"" + title + "\" is not selectable");
                settle();
                return;
            }
            throw new IllegalStateException("nothing on the car screen reads \"" + title + "\"");
        }
        settle();
    }

    /** Types [text] into the shown search template and submits it. */
    public void type(String text) throws Exception {
        Template t = template();
        if (!(t instanceof SearchTemplate)) throw new IllegalStateException("the car screen has no search field");
        SearchTemplate search = (SearchTemplate) t;
        search.getSearchCallbackDelegate().sendSearchTextChanged(text, null);
        search.getSearchCallbackDelegate().sendSearchSubmitted(text, null);
        settle();
    }

    /** Lets the main looper and the app's background work run until the template stays the same and not loading. */
    public void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000, stableSince = System.currentTimeMillis();
        Template seen = template();
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            Template now = template();
            if (now != seen || loading(now)) {
                seen = now;
                stableSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - stableSince > 600) {
                break;
            }
        }
    }

    /** Prints the shown template: its kind and title, the navigation info, rows and actions. */
    public void print() {
        Template t = template();
        System.out.println("== car: " + (t == null ? "(no template)" : t.getClass().getSimpleName()));
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) System.out.println("  toast: " + toast);
        lastToast = toast;
        if (t == null) return;
        if (t instanceof MessageTemplate) {
            line("title", ((MessageTemplate) t).getTitle());
            line("message", ((MessageTemplate) t).getMessage());
        } else if (t instanceof SearchTemplate) {
            SearchTemplate s = (SearchTemplate) t;
            System.out.println("  search: [" + s.getSearchHint() + "] " + s.getInitialSearchText());
        } else if (t instanceof RoutePreviewNavigationTemplate) {
            line("title", ((RoutePreviewNavigationTemplate) t).getTitle());
        } else if (t instanceof NavigationTemplate) {
            NavigationTemplate n = (NavigationTemplate) t;
            NavigationInfo info = n.getNavigationInfo();
            if (info instanceof MessageInfo) {
                line("message", ((MessageInfo) info).getTitle());
                line("text", ((MessageInfo) info).getText());
            } else if (info instanceof RoutingInfo) {
                RoutingInfo r = (RoutingInfo) info;
                if (r.isLoading()) System.out.println("  routing: (loading)");
                else System.out.println("  maneuver: " + r.getCurrentStep().getCue() + " (type " + r.getCurrentStep().getManeuver().getType()
                        + "), in " + r.getCurrentDistance());
            }
            TravelEstimate eta = n.getDestinationTravelEstimate();
            if (eta != null) {
                System.out.println("  eta: " + DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(eta.getArrivalTimeAtDestination().getTimeSinceEpochMillis()))
                        + ", " + eta.getRemainingDistance() + ", " + eta.getRemainingTimeSeconds() + " s left");
            }
        }
        if (loading(t) && !(t instanceof NavigationTemplate)) System.out.println("  (loading)");
        ItemList list = itemList(t);
        if (list != null) {
            for (Item item : list.getItems()) {
                if (!(item instanceof Row)) continue;
                StringBuilder b = new StringBuilder("  row: " + ((Row) item).getTitle());
                for (CarText text : ((Row) item).getTexts()) b.append(" | ").append(text);
                System.out.println(b);
            }
            if (list.getItems().isEmpty() && list.getNoItemsMessage() != null) line("no items", list.getNoItemsMessage());
        }
        for (Action a : actions(t)) {
            System.out.println("  action: " + (a.getType() == Action.TYPE_BACK ? "Back" : a.getType() == Action.TYPE_PAN ? "(pan)"
                    : a.getTitle() != null ? a.getTitle().toString() : "(icon)"));
        }
    }

    private static void line(String label, CarText text) {
        if (text != null && !text.isEmpty()) System.out.println("  " + label + ": " + text);
    }

    private static boolean loading(Template t) {
        if (t instanceof SearchTemplate) return ((SearchTemplate) t).isLoading();
        if (t instanceof RoutePreviewNavigationTemplate) return ((RoutePreviewNavigationTemplate) t).isLoading();
        if (t instanceof NavigationTemplate) {
            NavigationInfo info = ((NavigationTemplate) t).getNavigationInfo();
            return info instanceof RoutingInfo && ((RoutingInfo) info).isLoading();
        }
        return false;
    }

    private static ItemList itemList(Template t) {
        if (t instanceof SearchTemplate) return ((SearchTemplate) t).getItemList();
        if (t instanceof RoutePreviewNavigationTemplate) return ((RoutePreviewNavigationTemplate) t).getItemList();
        return null;
    }

    private static List<Action> actions(Template t) {
        List<Action> out = new ArrayList<>();
        if (t instanceof MessageTemplate) add(out, ((MessageTemplate) t).getHeaderAction());
        if (t instanceof SearchTemplate) add(out, ((SearchTemplate) t).getHeaderAction());
        if (t instanceof RoutePreviewNavigationTemplate) {
            add(out, ((RoutePreviewNavigationTemplate) t).getHeaderAction());
            add(out, ((RoutePreviewNavigationTemplate) t).getNavigateAction());
        }
        if (t instanceof NavigationTemplate) {
            add(out, ((NavigationTemplate) t).getActionStrip());
            add(out, ((NavigationTemplate) t).getMapActionStrip());
        }
        return out;
    }

    private static void add(List<Action> out, Object actionOrStrip) {
        if (actionOrStrip instanceof Action) out.add((Action) actionOrStrip);
        if (actionOrStrip instanceof ActionStrip) out.addAll(((ActionStrip) actionOrStrip).getActions());
    }
}
