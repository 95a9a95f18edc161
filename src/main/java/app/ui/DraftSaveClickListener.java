/*
 * Handles the positive button of the NavActivity place dialog in two ways, chosen by constructor.
 * Mode 0 copies the typed fields into the draft, keeps the draft as the pending place and moves
 * the map to it as a preview. Mode 1 validates the draft, stores it at the front of the "saved"
 * list in place of the entry being edited, and clears the search. Both modes write straight into
 * the activity's fields and views, so they must run on the main thread after those views exist.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.geo.GpsTracker;
import app.geo.LatLng;
import app.geo.MapView;
import com.obtevan.myandroidauto.NavActivity;

import java.util.ArrayList;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import org.json.JSONException;
import org.json.JSONObject;

public final class DraftSaveClickListener implements View.OnClickListener {
    public final int mode;

    public final AlertDialog dialog;

    public final NavActivity activity;

    public final LocationInfo draft;

    public final EditText shortEdit;

    public final EditText longEdit;

    public final EditText spotEdit;

    /**
     * The two constructors differ only in parameter order. This one selects mode 0; the other
     * selects mode 1.
     */
    public DraftSaveClickListener(AlertDialog alertDialog, NavActivity navActivity, LocationInfo locationInfo, EditText shortEdit, EditText longEdit, EditText spotEdit) {
        this.mode = 0;
        this.dialog = alertDialog;
        this.activity = navActivity;
        this.draft = locationInfo;
        this.shortEdit = shortEdit;
        this.longEdit = longEdit;
        this.spotEdit = spotEdit;
    }

    public DraftSaveClickListener(NavActivity navActivity, LocationInfo locationInfo, AlertDialog alertDialog, EditText shortEdit, EditText longEdit, EditText spotEdit) {
        this.mode = 1;
        this.activity = navActivity;
        this.draft = locationInfo;
        this.dialog = alertDialog;
        this.shortEdit = shortEdit;
        this.longEdit = longEdit;
        this.spotEdit = spotEdit;
    }

    @Override
    public final void onClick(View v) {
        NavActivity this$0 = this.activity;
        LocationInfo draft = this.draft;
        AlertDialog this_apply = this.dialog;
        EditText shortEdit = this.shortEdit;
        EditText longEdit = this.longEdit;
        EditText spotEdit = this.spotEdit;
        try {
            switch (this.mode) {
                case 0:
                    int i = NavActivity.defaultIndex;
                    Intrinsics.checkNotNullParameter(this$0, "this$0");
                    Intrinsics.checkNotNullParameter(draft, "$draft");
                    Intrinsics.checkNotNullParameter(shortEdit, "$short");
                    Intrinsics.checkNotNullParameter(longEdit, "$long");
                    Intrinsics.checkNotNullParameter(spotEdit, "$spot");
                    NavActivity.applyPlaceInput(draft, shortEdit, longEdit, spotEdit, this$0);
                    this_apply.dismiss();
                    this$0.pendingPlace = draft;
                    ((InputMethodManager) this$0.getSystemService(InputMethodManager.class)).hideSoftInputFromWindow(this$0.queryInput.getWindowToken(), 0);
                    this$0.resultsList.setVisibility(8);
                    this$0.statusView.setVisibility(8);
                    this$0.autoFit = false;
                    MapView renderer = this$0.mapView.getRenderer();
                    LatLng currentPosition = null;
                    // The draft's own coordinates take priority, then the current GPS fix. With
                    // neither, the map centre is left unchanged.
                    if (draft.hasCoordinates()) {
                        currentPosition = new LatLng(draft.latitude, draft.longitude);
                    } else {
                        GpsTracker gpsTracker = this$0.navigator;
                        if (gpsTracker != null) {
                            currentPosition = gpsTracker.currentPosition;
                        }
                    }
                    if (currentPosition != null) {
                        renderer.center = currentPosition;
                    }
                    // Zoom only ever increases here. A zoom of 12 becomes 17, while 16 or more is
                    // kept, so a closer view is never pulled back.
                    if (renderer.zoom < 16) {
                        renderer.zoom = 17;
                    }
                    this$0.mapView.invalidate();
                    this$0.findViewById(2131165393).setVisibility(0);
                    this$0.findViewById(2131165391).setVisibility(0);
                    this$0.onConnected();
                    return;
                default:
                    int i2 = NavActivity.defaultIndex;
                    Intrinsics.checkNotNullParameter(this$0, "this$0");
                    Intrinsics.checkNotNullParameter(draft, "$draft");
                    // Each failed check below shows a message and returns with the dialog still
                    // open. The button's own listener replaced the default dismiss, so only a
                    // successful save closes the dialog.
                    if (!NavActivity.applyPlaceInput(draft, shortEdit, longEdit, spotEdit, this$0)) {
                        Toast.makeText(this$0, 2131361986, 1).show();
                        return;
                    }
                    // Checks run in order: input parsing first, then a non-empty short name, then
                    // coordinates. Each check has its own message.
                    if (draft.shortName.length() == 0) {
                        Toast.makeText(this$0, 2131361994, 0).show();
                        return;
                    }
                    if (!draft.hasCoordinates()) {
                        Toast.makeText(this$0, 2131361995, 0).show();
                        return;
                    }
                    // The entry is built fresh from these four keys, so any other keys in the
                    // edited entry's JSON are not carried over.
                    JSONObject place = new JSONObject().put("name", draft.shortName).put("long", draft.longName).put("lat", draft.latitude).put("lon", draft.longitude);
                    ArrayList<JSONObject> list = this$0.loadList("saved");
                    ArrayList arrayList = new ArrayList();
                    // Drop the entry being edited and any duplicate of the new one before prepending it
                    for (JSONObject existing : list) {
                        JSONObject draftJson = draft.json;
                        // Example: the saved list is [A, B, C], and B is being edited into D,
                        // where D matches C. B is dropped because it matches draft.json, C is
                        // dropped because it matches place, and the list written is [D, A].
                        if ((draftJson == null || !NavActivity.isSamePlace(existing, draftJson)) && !NavActivity.isSamePlace(existing, place)) {
                            arrayList.add(existing);
                        }
                    }
                    this$0.saveList("saved", CollectionsKt.plus(android.support.v4.media.session.b_2.singletonListOf(place), arrayList));
                    Toast.makeText(this$0, 2131362005, 0).show();
                    this_apply.dismiss();
                    TextView textView = this$0.queryInput;
                    if (textView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("query");
                        throw null;
                    }
                    // The query text is emptied before refreshResults runs, so the refreshed view
                    // starts from a blank search.
                    textView.setText("");
                    this$0.refreshResults(false);
                    return;
            }
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * This is the same unchecked rethrow as in the list listener: a JSONException from put escapes
     * unwrapped.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
