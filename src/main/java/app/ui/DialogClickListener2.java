/*
 * A click listener for settings and trip screens, where the mode set by the constructor decides
 * how owner and secondary are cast. The modes run a stored action after noting interaction or
 * before closing a popup, toggle a group of views, pick a dial style, store a map style, expand a
 * settings group, show a dashboard card, confirm a trip action, offer earlier trip tags, and
 * switch the trips list period. The map style goes to the session's prefs when a CarSession
 * exists, otherwise to the "carsession" file, and settings are refreshed afterwards.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.carlink.media.CarSession;
import app.obd.ObdPrefs;
import app.trips.Trip;
import app.trips.TripRepository;
import com.obtevan.myandroidauto.ClockActivity;
import com.obtevan.myandroidauto.MainActivity;
import com.obtevan.myandroidauto.trips.TripDetailActivity;
import com.obtevan.myandroidauto.trips.TripsActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

public final class DialogClickListener2 implements View.OnClickListener {
    public final int mode;
    public final Object secondary;
    public final Object owner;

    /**
     * Fixes mode 1: the task runs, then the activity's popup is dismissed if there is one.
     */
    public DialogClickListener2(Function0 task, MainActivity mainActivity) {
        mode = 1;
        this.secondary = (Lambda) task;
        this.owner = (MainActivity) mainActivity;
    }

    @Override
    public final void onClick(View view) {
        Object result = null;
        switch (this.mode) {
            case 0: {
                ClockActivity clockActivity = (ClockActivity) owner;
                Function0 action = (Function0) secondary;

                clockActivity.markInteraction();
                action.invoke();
                return;
            }
            case 1: {
                Function0 action = (Function0) secondary;
                MainActivity mainActivity = (MainActivity) owner;

                // The action runs first; a null popup is tolerated and simply skipped.
                action.invoke();
                PopupWindow popup = mainActivity.popup;
                if (popup != null) {
                    popup.dismiss();
                }
                return;
            }
            case 2: {
                ArrayList<View> views = (ArrayList) owner;

                // Toggle: hide all when the first one is shown, otherwise show all
                int show;
                // Visibility 0 is View.VISIBLE and 8 is View.GONE. Only one view's state decides,
                // so a group with mixed visibility ends up all shown or all hidden.
                if (((View) CollectionsKt.first(views)).getVisibility() == 0) show = 0;
                else show = 1;

                for (Object element : views)
                {
                    View child = (View) element;

                    int viewState;

                    if (show != 0) viewState = 0;
                    else viewState = 8;

                    child.setVisibility(viewState);
                }

                int icon;

                // The trailing icon switches between two drawables to match the new state.
                if (show != 0) icon = 2131099694;
                else icon = 2131099703;

                ((TextView) secondary).setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, icon, 0);
                return;
            }
            case 3: {

                final MainActivity activity = (MainActivity) owner;
                List sourceList2 = GaugeView.STYLES;
                int selected = 0;

                // selected counts options until one compares equal to the stored dial style. With
                // three options and a match at the second, selected is 1.
                for (Object element : sourceList2)
                {
                    Object value = ((Pair) element).getFirst();

                    if (Intrinsics.areEqual(value, ObdPrefs.getDialStyle(activity)))
                        break;
                    else selected++;
                }
                // Nothing selected when the stored style is not in the list
                if (selected == sourceList2.size()) selected = -1;

                AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(2131361917);

                ArrayList<String> labels = new ArrayList();

                // Labels are collected in the same order as the options, so the checked position
                // lines up with selected.
                for (Object element : sourceList2)
                {
                    String value = (String) ((Pair) element).getSecond();
                    labels.add(value);
                }

                // The item listener gets the activity, the option list and the button, so it can
                // act on whichever option is picked.
                builder.setSingleChoiceItems(
                        labels.toArray(new String[0]),
                        selected,
                        new DialogClickListener(activity, sourceList2, (Button) this.secondary)
                )
                        .setNegativeButton(android.R.string.cancel, null).show();
                return;
            }
            case 4: {
                MainActivity mainActivity = (MainActivity) owner;
                String style = (String) secondary;
                Intrinsics.checkNotNullParameter(style, "$style");

                CarSession carSession = mainActivity.getSession();

                if (carSession != null)
                {
                    // The style is stored under "mapstyle" and written to only one store per
                    // click.
                    carSession.prefs.edit().putString("mapstyle", style).apply();

                    result = Unit.INSTANCE;
                }
                if (result == null)
                {
                    mainActivity.getSharedPreferences("carsession", 0).edit()
                            .putString("mapstyle", style)
                            .apply();
                }

                mainActivity.refreshSettings();
                return;
            }
            case 5: {
                ViewGroup group = (ViewGroup) owner;
                TextView label = (TextView) secondary;

                boolean expanded;

                // A visible child at index 1 means the group is expanded. A group with no such
                // child counts as collapsed, so the click expands it.
                if (group.getChildAt(1) != null
                        && group.getChildAt(1).getVisibility() == 0)
                    expanded = true;
                else expanded = false;

                MainActivity.setGroupExpanded(group, label, expanded ^ true);
                return;
            }
            case 6: {
                ConnectionStatusBar card = (ConnectionStatusBar) owner;
                Intrinsics.checkNotNullParameter(card, "this$0");

                Function0 action = (Function0) secondary;

                // The card is shown before the action runs.
                card.show();

                action.invoke();
                return;
            }
            case 7: {
                TripDetailActivity detailActivity = (TripDetailActivity) owner;
                Trip trip = (Trip) secondary;

                // The trip action runs only through the OK button's ActionListener (mode 2).
                // Cancel closes the dialog and does nothing else.
                new AlertDialog.Builder(
                        detailActivity,
                        android.R.style.Theme_DeviceDefault_Dialog_Alert
                )
                        .setMessage(2131362290)

                        .setPositiveButton(

                                android.R.string.ok,

                                new ActionListener(detailActivity, trip, 2))

                        .setNegativeButton(android.R.string.cancel, null)

                        .show();
                return;
            }
            case 8: {
                TripDetailActivity detailActivity = (TripDetailActivity) owner;
                EditText editText = (EditText) secondary;

                TripRepository tripRecorder = detailActivity.store;

                // A null tripStore ends this branch with a throw, so no tag dialog appears.
                if (tripRecorder == null)
                {
                    Intrinsics.throwUninitializedPropertyAccessException("log");
                    throw null;
                }

                final List tagList;

                // Trips are loaded while holding the recorder's monitor, the same lock taken by
                // any other code that synchronizes on it.
                synchronized (tripRecorder)
                {
                    Iterable<Trip> trips = tripRecorder.loadTrips();

                    ArrayList<String> tags = new ArrayList<>();

                    Iterator<Trip> it = trips.iterator();

                    while (it.hasNext())
                    {
                        Trip trip2 = it.next();

                        tags.add(trip2.tag);
                    }

                    ArrayList<String> filteredTags = new ArrayList();

                    // Only tags for which StringsKt.isBlank returns false are kept.
                    for (String element : tags)
                    {
                        if (!StringsKt.isBlank(element))
                            filteredTags.add(element);
                    }

                    tagList = CollectionsKt.sorted(CollectionsKt.distinct(filteredTags));
                }
                // With no tags, nothing is shown. Otherwise, picking an item goes to
                // ActionListener mode 1 with the edit field and the tag list.
                if (!tagList.isEmpty())

                    (new AlertDialog.Builder(detailActivity, android.R.style.Theme_DeviceDefault_Dialog_Alert))

                            .setItems(

                                    (CharSequence[]) tagList.toArray(new String[0]),
                                    new ActionListener(editText, tagList, 1))

                            .show();
                return;
            }
            default: {
                TripsActivity activity2 = (TripsActivity) owner;
                Intrinsics.checkNotNullParameter(
                        activity2,
                        "this$0"
                );

                String value = (String) secondary;
                Intrinsics.checkNotNullParameter(
                        value,
                        "$p"
                );
                // period is set before updateList so the rebuild uses the new period.
                activity2.period = value;
                activity2.updateList();
                return;
            }
        }
    }

    /**
     * Fixes mode 6: show the card, then run the action.
     */
    public DialogClickListener2(ConnectionStatusBar card, Function0 action) {
        mode = 6;
        this.owner = card;
        this.secondary = (Lambda) action;
    }

    /**
     * Fixes mode 0: mark interaction on the clock screen, then run the action.
     */
    public DialogClickListener2(ClockActivity clockActivity, Function0 action) {
        mode = 0;
        this.owner = (ClockActivity) clockActivity;
        this.secondary = (Lambda) action;
    }

    /**
     * General constructor. mode decides how onClick casts owner and secondary.
     */
    public DialogClickListener2(Object owner, Object action, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.secondary = action;
    }
}
