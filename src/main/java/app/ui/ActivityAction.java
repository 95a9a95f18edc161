/*
 * Maps a numeric kind to one small task for different screens: dismissing a dialog, fetching the
 * account profile, syncing history, drawing a map frame, repainting a tile map, opening trip
 * preferences, requesting background location, or syncing trips. Each instance stores the kind and
 * one target object, and invoke casts that target to whatever type the chosen branch needs. A kind
 * paired with the wrong target type fails with a ClassCastException when it runs.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Canvas;
import android.view.Surface;

import app.geo.MapView;
import com.obtevan.myandroidauto.account.Account;
import app.trips.TripRepository;
import com.obtevan.myandroidauto.video.YouTubeLinks;

import com.obtevan.myandroidauto.MusicActivity;
import com.obtevan.myandroidauto.nav.TileMapView;
import com.obtevan.myandroidauto.trips.TripDetailActivity;
import com.obtevan.myandroidauto.trips.TripsActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import org.json.JSONObject;

public final class ActivityAction extends Lambda implements Function0 {
    /**
     * Selects the switch branch in invoke; any value other than 0 to 6 runs the trip-sync default.
     */
    public final int kind;
    public final Object target;

    public ActivityAction(int i, Object obj) {
        super(0);
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final Object invoke() {
        // Any throwable, checked or not, leaves invoke unchanged through sneakyThrow, so callers
        // see the original exception type.
        try {
            switch (this.kind) {
                case 0:
                    ((AlertDialog) this.target).dismiss();
                    return Unit.INSTANCE;
                case 1:
                    JSONObject jSONObject = (JSONObject) this.target;
                    Intrinsics.checkNotNullExpressionValue(jSONObject, "$body");
                    // This is a network call that runs on the calling thread, and getJSONObject
                    // throws if the response has no "user" object.
                    JSONObject jSONObject2 = Account.INSTANCE.call("profile", jSONObject);
                    return jSONObject2.getJSONObject("user");
                case 2:
                    YouTubeLinks.INSTANCE.sync((MusicActivity) this.target);
                    return Unit.INSTANCE;
                case 3:
                    MapView mapView = (MapView) this.target;
                    // When an override is set, it draws instead of this branch, so the direct
                    // surface path below never runs for that view.
                    ActivityAction renderOverride = mapView.onTileLoaded;
                    if (renderOverride != null) {
                        renderOverride.invoke();
                    } else {
                        // Draw a frame directly onto the surface when no override is set
                        Surface surface = mapView.surface;
                        // Zero width or height, or an invalid surface, skips the frame and still
                        // returns Unit.
                        if (surface != null && mapView.width != 0 && mapView.height != 0 && surface.isValid()) {
                            Canvas canvas = null;
                            // If lockCanvas throws, canvas stays null and the frame is skipped
                            // without an error.
                            try {
                                canvas = surface.lockCanvas(null);
                            } catch (Exception unused) {
                            }
                            if (canvas != null) {
                                try {
                                    mapView.draw(canvas);
                                } finally {
                                    // The unlock runs in finally, so the surface is posted and
                                    // released even when drawFrame throws.
                                    try {
                                        surface.unlockCanvasAndPost(canvas);
                                    } catch (Exception unused2) {
                                    }
                                }
                            }
                        }
                    }
                    return Unit.INSTANCE;
                case 4:
                    ((TileMapView) this.target).postInvalidate();
                    return Unit.INSTANCE;
                case 5:
                    // Mode 0 opens the private "trips_ui" preferences file, and this branch
                    // returns the preferences object instead of Unit.
                    return ((TripDetailActivity) this.target).getSharedPreferences("trips_ui", 0);
                case 6:
                    ((Activity) this.target).requestPermissions(new String[]{"android.permission.ACCESS_BACKGROUND_LOCATION"}, 43);
                    return Unit.INSTANCE;
                default:
                    TripRepository tripRecorder = ((TripsActivity) this.target).tripLog;
                    if (tripRecorder == null) {
                        // This call always throws, so the null assignment after it is never
                        // reached when the log is uninitialized.
                        Intrinsics.throwUninitializedPropertyAccessException("log");
                        tripRecorder = null;
                    }
                    tripRecorder.syncWithServer();
                    return Unit.INSTANCE;
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic type erasure turns the cast into a no-op, so the throwable itself propagates;
        // the RuntimeException return type lets callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }
}
