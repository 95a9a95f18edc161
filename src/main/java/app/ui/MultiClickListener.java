/*
 * A single click listener whose mode picks one of seven screen actions. The three Object fields
 * hold that action's context and are cast to concrete types only when a click arrives. The actions
 * are: clear the car log file and redisplay it, cycle the heartbeat miss count, apply a chosen car
 * layout and open its screen, fill a navigation draft from the current GPS position, run a toggle
 * and refresh its icon, start a trip replay, or open navigation to a trip destination. Settings go
 * to the live CarSession's prefs when one exists; otherwise they are written to a preferences
 * file.
 */
package app.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.carlink.media.CarSession;
import com.obtevan.myandroidauto.carlink.CarLog;
import app.carlink.media.SlideshowImages;
import app.geo.GpsTracker;
import app.geo.LatLng;
import app.obd.ObdPrefs;
import app.trips.Trip;
import com.obtevan.myandroidauto.CarLogActivity;
import com.obtevan.myandroidauto.ClockActivity;
import com.obtevan.myandroidauto.CompassActivity;
import com.obtevan.myandroidauto.MainActivity;
import com.obtevan.myandroidauto.NavActivity;
import com.obtevan.myandroidauto.PhotosActivity;
import com.obtevan.myandroidauto.nav.TileMapView;
import com.obtevan.myandroidauto.obd.ObdActivity;
import com.obtevan.myandroidauto.trips.TripDetailActivity;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/**
 * Which field holds which type depends on mode. A mismatched combination only shows up as a
 * ClassCastException when the view is clicked.
 */
public final class MultiClickListener implements View.OnClickListener {
    public final int mode;
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * Fixes mode 4. first runs on click, second is the button whose image changes, and third's
     * result chooses the image.
     */
    public MultiClickListener(Function0 lambda, ImageButton button, Function0 action) {
        mode = 4;
        this.first = lambda;
        this.second = (ImageButton) button;
        this.third = action;
    }

    @Override
    public final void onClick(View view) {
        LatLng latLng = null;
        Object result = null;
        int defaultState;
        switch (mode) {
            case 0: {
                CarLogActivity carLogActivity = (CarLogActivity) first;
                TextView logText = (TextView) second;
                ScrollView logScroll = (ScrollView) third;

                // CarLog.INSTANCE serves as the monitor, so the deletion is serialized with any
                // other block that locks the same object.
                Object lock = CarLog.INSTANCE;

                synchronized (lock) {
                    File file = new File(carLogActivity.getFilesDir(), "car-log.txt");

                    // The delete result is ignored, so a missing file simply leaves nothing to
                    // show.
                    file.delete();
                }

                // The log view is redrawn after deletion so the screen matches the file's new
                // state.
                CarLogActivity.showLog(carLogActivity, logText, logScroll);
                return;
            }
            case 1: {
                MainActivity current = MainActivity.current;
                MainActivity mainActivity = (MainActivity) second;

                SharedPreferences sharedPreferences = (SharedPreferences) first;
                // The count cycles through 0 to 10 because of the modulo 11. From the default 3
                // the next value is 4, and 10 wraps to 0.
                int heartbeatMisses = (sharedPreferences.getInt("heartbeatMisses", 3) + 1) % 11;
                CarSession carSession = mainActivity.getSession();

                // With a live session the value goes to the session's prefs. Otherwise result
                // stays null, and that selects the fallback write into the passed-in preferences.
                if (carSession != null)
                {
                    carSession.prefs.edit().putInt("heartbeatMisses", android.support.v4.media.session.b_2.coerceInInt(heartbeatMisses, 0, 10)).apply();

                    result = Unit.INSTANCE;
                }
                if (result == null)
                {
                    sharedPreferences.edit().putInt("heartbeatMisses", heartbeatMisses).apply();
                }
                // The button text is refreshed with the new count whichever store was written.
                MainActivity.updateHeartbeatText((Button) this.third, mainActivity, heartbeatMisses);
                return;
            }
            case 2: {
                MainActivity current = MainActivity.current;

                final String value = (String) first;
                Intrinsics.checkNotNullParameter(value, "$layout");

                MainActivity mainActivity = (MainActivity) second;
                ImageButton btn = (ImageButton) this.third;

                Intrinsics.checkNotNullParameter(btn, "$button");

                // "mirror" skips layout storage entirely and only starts mirroring.
                if (value.equals("mirror"))
                {
                    mainActivity.startMirror();
                }
                else
                {
                    if (value.equals("photos"))
                    {

                        // No slideshow source configured yet: ask for it, then retry this click
                        if (SlideshowImages.getBaseUrl(mainActivity).length() == 0)
                        {
                            mainActivity.showSlideshowSettings(new PerformClickLambda(btn, 0));
                            return;
                        }
                    }

                    // A running session applies the layout at once. Without one, the layout is
                    // only saved under "layout" in the "carsession" file.
                    CarSession carSession2 = mainActivity.getSession();

                    if (carSession2 != null)
                    {
                        carSession2.setLayout(value);
                        result = Unit.INSTANCE;
                    }

                    if (result == null) {

                        SharedPreferences sharedPrefs =
                                mainActivity.getSharedPreferences("carsession", 0);

                        sharedPrefs.edit()
                                .putString("layout", value)
                                .apply();
                    }

                    // Settings are refreshed after storing, before any layout-specific screen is
                    // opened.
                    mainActivity.refreshSettings();
                    if (value.equals("obd"))
                    {
                        CarSession session = mainActivity.getSession();
                        // The phone's OBD screen opens only when there is no session or the car is
                        // not connected. With a connected car, choosing "obd" just stores the
                        // layout.
                        if (session == null || !session.isCarConnected())
                        {
                            // A connect action is queued only when a non-empty OBD target is
                            // stored, but the OBD screen opens either way.
                            if (ObdPrefs.getTarget(mainActivity).length() > 0) {

                                mainActivity.runAfterConnect(PlayerAction.RELEASE_PLAYER);
                            }

                            Intent obdIntent = new Intent(mainActivity, ObdActivity.class);

                            mainActivity.startActivity(obdIntent);
                        }
                    }
                    if (value.equals("clock")) {
                        Intent clockIntent = new Intent(mainActivity, ClockActivity.class);
                        mainActivity.startActivity(clockIntent);
                    }
                    if (value.equals("compass")) {
                        Intent compassIntent = new Intent(mainActivity, CompassActivity.class);
                        mainActivity.startActivity(compassIntent);
                    }
                    if (value.equals("photos")) {
                        Intent photosIntent = new Intent(mainActivity, PhotosActivity.class);
                        mainActivity.startActivity(photosIntent);
                    }
                }
                return;
            }
            case 3: {
                defaultState = NavActivity.defaultIndex;
                NavActivity this$0 = (NavActivity) first;

                Intrinsics.checkNotNullParameter(this$0, "this$0");

                final LocationInfo draft = (LocationInfo) second;
                Intrinsics.checkNotNullParameter(draft, "$draft");

                EditText spot = (EditText) this.third;

                Intrinsics.checkNotNullParameter(spot, "$spot");

                // The navigator can be null, and so can its current position. Either case shows a toast
                // and leaves the draft unchanged.
                GpsTracker gpsTracker = this$0.navigator;

                if (gpsTracker != null)
                {
                    latLng = gpsTracker.currentPosition;
                }

                if (latLng == null)
                {
                    Toast.makeText(this$0, 2131362349, 0).show();
                    return;
                }
                // The draft's coordinates are overwritten and then written into the spot field for
                // display.
                draft.latitude = latLng.lat;
                draft.longitude = latLng.lon;
                NavActivity.showCoordinates(spot, draft);
                return;
            }
            case 4: {
                Function0 lambda = (Function0) first;
                ImageButton button = (ImageButton) second;
                Function0 action = (Function0) third;

                // The toggle runs before the icon is chosen, so the image reflects the state after
                // the change.
                lambda.invoke();

                button.setImageResource(
                        ((Boolean) action.invoke()).booleanValue() ? 2131099723 :
                                2131099727);
                return;
            }
            case 5: {
                TripDetailActivity detailActivity = (TripDetailActivity) first;

                Trip trip = (Trip) second;

                Intrinsics.checkNotNullParameter(detailActivity, "this$0");
                Intrinsics.checkNotNullParameter(trip, "$t");
                TileMapView mapView = (TileMapView) this.third;

                Intrinsics.checkNotNull(mapView);
                // Replay uses the trip and map view captured when this listener was created.
                detailActivity.startReplay(trip, mapView);
                return;
            }
            default: {
                TripDetailActivity detailActivity = (TripDetailActivity) second;
                Intrinsics.checkNotNullParameter(detailActivity, "this$0");
                String destination = (String) third;

                Intrinsics.checkNotNullParameter(destination, "$to");
                LatLng target = (LatLng) first;

                // A null target makes the click do nothing. Otherwise navigation opens with name,
                // lat and lon extras, and the detail screen finishes so it leaves the back stack.
                if (target != null)
                {
                    Intent intent = new Intent(detailActivity, NavActivity.class)

                            .putExtra("name", destination)
                            .putExtra("lat", target.lat)
                            .putExtra("lon", target.lon);
                    detailActivity.startActivity(intent);
                    detailActivity.finish();
                }
                return;
            }
        }
    }

    /**
     * General constructor. mode decides how onClick casts c1, c2 and c3.
     */
    public MultiClickListener(Object c1, Object c2, Object c3, int mode) {
        this.mode = mode;
        this.first = c1;
        this.second = c2;
        this.third = c3;
    }
}
