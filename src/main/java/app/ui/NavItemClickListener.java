/*
 * Routes a tap on a list row to the screen that owns the list, choosing the behaviour by mode.
 * Modes 0 and 1 start in-app navigation to the tapped row's JSON. Mode 2 first tries to hand rows
 * that carry a "google" query to a maps app. Any other mode treats data as a single row and passes
 * it to a music screen. The target is stored as the shared base type and cast per mode, so pairing
 * a mode with the wrong activity fails with a ClassCastException on the first tap.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.obtevan.myandroidauto.MusicActivity;
import com.obtevan.myandroidauto.NavActivity;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;
import org.json.JSONException;
import org.json.JSONObject;

public final class NavItemClickListener implements AdapterView.OnItemClickListener {
    public final int mode;

    public final CarLinkBindingActivity target;

    /**
     * For modes 0 to 2 this is an ArrayList of ListItem, indexed by the tapped position. Otherwise
     * it is one ListItem, and the position is ignored.
     */
    public final Object data;

    public NavItemClickListener(CarLinkBindingActivity carLinkBindingActivity, Object obj, int i) {
        this.mode = i;
        this.target = carLinkBindingActivity;
        this.data = obj;
    }

    /**
     * This constructor always selects mode 2, the search-result behaviour that can open an
     * external maps app.
     */
    public NavItemClickListener(ArrayList arrayList, NavActivity navActivity) {
        this.mode = 2;
        this.data = arrayList;
        this.target = navActivity;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        try {
            switch (this.mode) {
                case 0:
                    int i = NavActivity.defaultIndex;
                    NavActivity navActivity = (NavActivity) this.target;
                    Intrinsics.checkNotNullParameter(navActivity, "this$0");
                    navActivity.startNavigation(((ListItem) ((ArrayList) this.data).get(position)).json);
                    return;
                case 1:
                    NavActivity listActivity = (NavActivity) this.target;
                    JSONObject placeJson = ((ListItem) ((ArrayList) this.data).get(position)).json;
                    int i2 = NavActivity.defaultIndex;
                    listActivity.startNavigation(placeJson);
                    return;
                case 2:
                    ArrayList arrayList = (ArrayList) this.data;
                    NavActivity resultActivity = (NavActivity) this.target;
                    Intrinsics.checkNotNullParameter(resultActivity, "this$0");
                    JSONObject rowJson = ((ListItem) arrayList.get(position)).json;
                    // Only rows whose JSON has a "google" key leave the app. All other rows fall
                    // through to in-app navigation below.
                    if (rowJson.has("google")) {
                        String string = rowJson.getString("google");
                        Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                        int i3 = NavActivity.defaultIndex;
                        // The query is percent-encoded so that separators stay inside the
                        // parameter. For example, "Main St & 5th" becomes "Main%20St%20%26%205th"
                        // instead of cutting the URL at the ampersand.
                        Uri uri = Uri.parse("https://www.google.com/maps/search/?api=1&query=" + Uri.encode(string));
                        // setPackage limits the first attempt to the maps app. When that app is
                        // absent, startActivity throws ActivityNotFoundException, which triggers
                        // the unrestricted fallback.
                        Intent mapsIntent = new Intent("android.intent.action.VIEW", uri).setPackage("com.google.android.apps.maps");
                        Intrinsics.checkNotNullExpressionValue(mapsIntent, "setPackage(...)");
                        try {
                            resultActivity.startActivity(mapsIntent);
                        } catch (ActivityNotFoundException unused) {
                            // Google Maps is not installed; fall back to any handler of the URL
                            try {
                                resultActivity.startActivity(new Intent("android.intent.action.VIEW", uri));
                            } catch (Exception unused2) {
                                Toast.makeText(resultActivity, 2131362013, 1).show();
                                return;
                            }
                        }
                        // This is reached when either launch succeeds. A failed fallback has
                        // already returned with a different message.
                        Toast.makeText(resultActivity, 2131362015, 1).show();
                        return;
                    }
                    int i4 = NavActivity.defaultIndex;
                    resultActivity.startNavigation(rowJson);
                    return;
                default:
                    MusicActivity musicActivity = (MusicActivity) this.target;
                    Intrinsics.checkNotNullParameter(musicActivity, "this$0");
                    ListItem listItemRow = (ListItem) this.data;
                    Intrinsics.checkNotNullParameter(listItemRow, "$row");
                    musicActivity.handleItemClick(listItemRow);
                    return;
            }
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Rethrows a checked exception without declaring it. The cast to T is erased, so the original
     * JSONException propagates unwrapped. The RuntimeException return type only lets callers write
     * "throw sneakyThrow(e)"; the method never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
