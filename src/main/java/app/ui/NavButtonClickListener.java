/*
 * NavActivity's buttons, one kind each: 0 back (drops the previewed route and leaves), 1 go (searches the query),
 * 2 paste (puts the clipboard's text in the query and searches it), 3 the primary action (stop guidance, or start
 * it on the previewed route and leave), 4 the secondary action (drop the preview and list the places again),
 * 5 "+ favourite" (an empty favourite in the edit dialog), 6 favourites (the saved places alone), 7 and 8 the pin
 * bar's cancel and set (the map centre), 9 share ETA (a text with the destination, arrival time and time left).
 */
package app.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import app.geo.GpsTracker;
import app.geo.Place;
import app.media.AsyncScheduler;

import com.obtevan.myandroidauto.NavActivity;
import com.obtevan.myandroidauto.R;

import java.text.DateFormat;
import java.util.Date;

public final class NavButtonClickListener implements View.OnClickListener {
    public final NavActivity activity;
    public final int kind;

    public NavButtonClickListener(NavActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onClick(View v) {
        NavActivity activity = this.activity;
        GpsTracker nav = activity.navigator;
        switch (this.kind) {
            case 0:
                if (nav != null) nav.clearRoute();
                activity.finish();
                return;
            case 1:
                activity.performSearch();
                return;
            case 2: {
                ClipData clip = activity.getSystemService(ClipboardManager.class).getPrimaryClip();
                // coerceToText also turns a copied link or other non-text clip into text.
                CharSequence text = clip != null && clip.getItemCount() > 0 ? clip.getItemAt(0).coerceToText(activity) : null;
                String pasted = text != null ? text.toString().trim() : "";
                if (pasted.isEmpty()) {
                    Toast.makeText(activity, R.string.nothing_to_paste, Toast.LENGTH_SHORT).show();
                    return;
                }
                activity.queryInput.setText(pasted);
                activity.performSearch();
                return;
            }
            case 3:
                if (nav == null) return;
                if (nav.navigating) {
                    // Stopping keeps the user on this screen; starting leaves it.
                    nav.stopNavigation();
                    activity.onConnected();
                } else if (nav.pendingRoute != null) {
                    nav.startNavigation();
                    activity.finish();
                } else {
                    activity.onConnected();
                }
                return;
            case 4:
                if (nav != null) nav.clearRoute();
                // Forgetting the fitted route makes the next preview fit again.
                activity.lastSelected = null;
                activity.onConnected();
                activity.refreshResults(false);
                return;
            case 5:
                activity.showEditDialog(new LocationInfo(null, 0.0, 0.0, 13));
                return;
            case 6:
                activity.refreshResults(true);
                return;
            case 7:
                activity.resolvePendingPlace(null);
                return;
            case 8:
                // The map centre under the fixed pin, read at tap time.
                activity.resolvePendingPlace(activity.mapView.getRenderer().center);
                return;
            default: {
                if (nav == null) return;
                String eta = DateFormat.getTimeInstance(DateFormat.SHORT)
                        .format(new Date(System.currentTimeMillis() + (long) (nav.speedEstimate * 1000)));
                Place dest = nav.requestedRoute;
                String message = activity.getString(R.string.eta_message, dest != null ? dest.name : "", eta,
                        AsyncScheduler.formatDuration(nav.speedEstimate));
                activity.startActivity(Intent.createChooser(
                        new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, message),
                        activity.getString(R.string.share_eta)));
            }
        }
    }
}
