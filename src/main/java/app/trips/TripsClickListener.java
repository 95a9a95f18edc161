/*
 * Handles every button click on the trips screen with one listener class, where the constructor's
 * mode picks the action. The actions are closing the screen, leaving selection mode, confirming a
 * merge or removal of the selected trips, exporting trips to a shared CSV file, choosing recording
 * modes, opening an import picker, starting a recording, or confirming a reset. Selection state
 * lives in the activity's selectedIds, and null there means selection mode is off. Merge and
 * remove read that set and pass the actual change to TripsDialogListener once the user confirms.
 * Modes that read tripLog need it assigned first, or Kotlin's uninitialized-property exception is
 * thrown.
 */
package app.trips;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.automotive.TripComparator;
import app.drive.DriveRecorderController;
import app.media.AsyncScheduler;
import app.ui.DialogClickListener3;
import app.ui.MultiDialogClickListener;
import com.google.android.gms.common.GoogleApiAvailability;
import com.obtevan.myandroidauto.R;
import com.obtevan.myandroidauto.trips.DriveRecorder;
import com.obtevan.myandroidauto.trips.TripsActivity;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Mode values 0 to 7 select a branch of onClick, and any other value falls through to the reset
 * confirmation.
 */
public final class TripsClickListener implements View.OnClickListener {

    public final int mode;
    public final TripsActivity activity;

    public TripsClickListener(TripsActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {

            case 0: {
                Activity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                activity.finish();
                return;
            }

            // Setting selectedIds to null leaves selection mode, and TripsAdapter then hides the
            // row check boxes. updateSelectionUi must follow so the rest of the screen shows the
            // change.
            case 1: {
                TripsActivity activity = this.activity;
                activity.selectedIds = null;
                activity.updateSelectionUi();
                return;
            }

            case 2: {
                TripsActivity activity = this.activity;
                LinkedHashSet<Long> selectedIds = activity.selectedIds;
                // A null set means selection mode is off, so the click does nothing.
                if (selectedIds != null) {
                    // The size check and the confirmed merge both use the set returned by
                    // CollectionsKt.toSet rather than the selectedIds field itself.
                    Set copy = CollectionsKt.toSet(selectedIds);
                    // Merging needs at least two trips, so with zero or one selected only a short
                    // toast appears (duration 0 is Toast.LENGTH_SHORT).
                    if (copy.size() < 2) {
                        Toast.makeText(activity, R.string.trips_merge_need2, 0).show();
                    } else {

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert);
                        builder.setMessage(activity.getString(R.string.trips_merge_confirm, Integer.valueOf(copy.size())));
                        // Only the positive button acts: TripsDialogListener with action 0
                        // performs the merge, and cancel just dismisses the dialog.
                        builder.setPositiveButton(R.string.trips_merge, new TripsDialogListener(activity, copy, 0));
                        builder.setNegativeButton(android.R.string.cancel, null);
                        builder.show();
                    }
                }
                return;
            }

            case 3: {
                TripsActivity activity = this.activity;
                LinkedHashSet selectedIds = activity.selectedIds;
                if (selectedIds != null) {
                    Set copy = CollectionsKt.toSet(selectedIds);
                    // An empty selection becomes null here, so no dialog opens when nothing is
                    // checked.
                    Set selection = copy.isEmpty() ? null : copy;
                    if (selection != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert);
                        String message;
                        // A single trip gets a descriptive message built from its date and
                        // distance, while several trips get only a count.
                        if (selection.size() == 1) {
                            TripRepository tripRecorder = activity.tripLog;
                            // tripLog is a late-initialized property, and reading it before it is
                            // assigned throws Kotlin's uninitialized-property exception named
                            // after log.
                            if (tripRecorder == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("log");
                                throw null;
                            }
                            Trip found = tripRecorder.findTrip(((Number) CollectionsKt.first(selection)).longValue());
                            String summary;
                            // If the trip can no longer be found, or the joined text is null, the
                            // summary becomes an empty string and the confirmation shows a blank
                            // summary.
                            if (found == null || (summary = TripsActivity.formatDate(found) + ", " + AsyncScheduler.formatDistance(found.distanceM)) == null) {
                                summary = "";
                            }
                            message = activity.getString(R.string.trips_remove_confirm_single, summary);
                        } else {
                            message = activity.getString(R.string.trips_remove_confirm_many, Integer.valueOf(selection.size()));
                        }
                        builder.setMessage(message);
                        // Action 1 falls into TripsDialogListener's default branch, which removes
                        // the selected trips.
                        builder.setPositiveButton(android.R.string.ok, new TripsDialogListener(activity, selection, 1));
                        builder.setNegativeButton(android.R.string.cancel, null);
                        builder.show();
                    }
                }
                return;
            }

            case 4: {
                TripsActivity activity = this.activity;
                TripRepository tripRecorder = activity.tripLog;
                if (tripRecorder == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("log");
                    throw null;
                }
                Iterable<Trip> trips = tripRecorder.getTrips();
                ArrayList list = new ArrayList();
                for (Object next : trips) {
                    // Only trips that start at or after the activity's periodStart go into the
                    // export.
                    if (((Trip) next).startAt >= activity.periodStart()) {
                        list.add(next);
                    }
                }
                // Exports go into an exports folder inside the app cache, and that folder has to
                // exist before the file is written into it.
                File file = new File(activity.getCacheDir(), "exports");
                file.mkdirs();
                // Names follow trips-yyyyMMdd-HHmm.csv at minute precision, so two exports within
                // the same minute get the same file name.
                SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyyMMdd-HHmm", Locale.US);
                File exportFile = new File(file, "trips-" + fileDateFormat.format(new Date()) + ".csv");
                if (activity.tripLog == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("log");
                    throw null;
                }
                // Locale.US fixes the digits and the decimal point whatever the device language,
                // so a decimal comma can never be mistaken for a column separator.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
                StringBuilder sb = new StringBuilder();
                // There are nine header columns, and each row below must append the same nine
                // fields in this order, separated by commas and ended by a newline.
                sb.append("Start,End,From,To,Destination,Distance km,Duration min,Tag,Note\n");
                // Rows are written in the order produced by sorting with TripComparator(6).
                for (Object item : CollectionsKt.sortedWith(list, new TripComparator(6))) {
                    Trip trip = (Trip) item;
                    // Timestamps are written unescaped because the yyyy-MM-dd HH:mm pattern never
                    // contains a comma, while every free-text field goes through escapeCsv.
                    sb.append(dateFormat.format(new Date(trip.startAt)));
                    sb.append(',');
                    sb.append(dateFormat.format(new Date(trip.endAt)));
                    sb.append(',');
                    sb.append(TripRepository.escapeCsv(trip.startName));
                    sb.append(',');
                    sb.append(TripRepository.escapeCsv(trip.endName));
                    sb.append(',');
                    sb.append(TripRepository.escapeCsv(trip.destination));
                    sb.append(',');
                    // Distance is written in kilometres with two decimals, so distanceM 12345.0
                    // gives 12.35.
                    sb.append(String.format(Locale.US, "%.2f", Arrays.copyOf(new Object[]{trip.distanceM / 1000}, 1)));
                    sb.append(',');
                    // Duration is written in whole minutes, truncated, so 359 seconds becomes 5.
                    sb.append((int) (trip.durationSeconds() / ((long) 60)));
                    sb.append(',');
                    sb.append(TripRepository.escapeCsv(trip.tag));
                    sb.append(',');
                    sb.append(TripRepository.escapeCsv(trip.note));
                    sb.append('\n');
                }
                String string = sb.toString();
                Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
                FilesKt.writeText(exportFile, string, Charsets.UTF_8);

                // Resolve the content URI for the export file from the provider's configured roots.
                // No matching root, or a canonical path that cannot be resolved, ends in an
                // IllegalArgumentException that is not caught here and propagates out of onClick.
                Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", exportFile);
                // Flag 1 is Intent.FLAG_GRANT_READ_URI_PERMISSION, which lets the app the
                // user picks in the chooser read the file through the content URI.
                Intent intent = new Intent("android.intent.action.SEND").setType("text/csv").putExtra("android.intent.extra.STREAM", uri).putExtra("android.intent.extra.SUBJECT", activity.getString(R.string.trips_export_title)).addFlags(1);
                Intrinsics.checkNotNullExpressionValue(intent, "addFlags(...)");
                activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.trips_export)));
                return;
            }

            case 5: {
                Context context = this.activity;
                NoOpResultProvider provider = NoOpResultProvider.INSTANCE;

                // Each option pairs a preference key, read later as option.getFirst(), with a label
                // string resource, read as option.getSecond().
                Pair navOption = new Pair("recNav", Integer.valueOf(R.string.trips_record_nav));
                Pair carOption = new Pair("recCar", Integer.valueOf(R.string.trips_record_car));
                Pair noCarOption = new Pair("recNoCar", Integer.valueOf(R.string.trips_record_car_no_permission));
                try {
                    // The no-permission option stays only while Play services report SUCCESS (0),
                    // and any other result or a thrown error drops it.
                    if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context, GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE) != 0) {
                        noCarOption = null;
                    }
                } catch (Throwable e) {
                    noCarOption = null;
                }

                ArrayList options = CollectionsKt.arrayListOf(new Pair[]{navOption, carOption, noCarOption});
                ArrayList checkedList = new ArrayList(CollectionsKt.collectionSizeOrDefault(options, 10));
                for (Pair option : (ArrayList<Pair>) options) {
                    String which = (String) option.getFirst();
                    Intrinsics.checkNotNullParameter(which, "which");
                    // Initial check states come from the trips preferences under each option's
                    // key, and every option defaults to checked except recNoCar, which defaults to
                    // unchecked.
                    checkedList.add(Boolean.valueOf(context.getSharedPreferences("trips", 0).getBoolean(which, !which.equals("recNoCar"))));
                }
                // The same boolean array is passed to CheckedItemsListener and to
                // MultiDialogClickListener, so both work on one shared array.
                boolean[] checked = CollectionsKt.toBooleanArray(checkedList);
                AlertDialog.Builder title = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle(R.string.trips_record_mode);
                ArrayList labels = new ArrayList(CollectionsKt.collectionSizeOrDefault(options, 10));
                for (Pair option : (ArrayList<Pair>) options) {
                    labels.add(context.getString(((Number) option.getSecond()).intValue()));
                }
                // Labels and checked flags are built from the same options list, so their indexes
                // line up with the options that MultiDialogClickListener receives.
                title.setMultiChoiceItems((CharSequence[]) labels.toArray(new String[0]), checked, new CheckedItemsListener(checked)).setPositiveButton(android.R.string.ok, new MultiDialogClickListener(options, checked, context, provider, 2)).setNegativeButton(android.R.string.cancel, null).show();
                return;
            }

            case 6: {
                TripsActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                Intent addCategory = new Intent("android.intent.action.OPEN_DOCUMENT").addCategory("android.intent.category.OPENABLE");
                Intent type = addCategory.setType("*/*");
                // The picker accepts any type but lists several CSV-related MIME types, because
                // CSV files are reported under different types.
                Intent putExtra = type.putExtra("android.intent.extra.MIME_TYPES", new String[]{"text/csv", "text/comma-separated-values", "text/plain", "application/octet-stream"});
                Intrinsics.checkNotNullExpressionValue(putExtra, "putExtra(...)");
                try {
                    // The result comes back to the activity under request code 51.
                    activity.startActivityForResult(putExtra, 51);
                    return;
                } catch (Exception e) {
                    String title = activity.getString(R.string.trips_import);
                    Intrinsics.checkNotNullExpressionValue(title, "getString(...)");
                    String message = e.getMessage();
                    activity.showTextDialog(title, message == null ? e.toString() : message);
                    return;
                }
            }

            case 7: {
                TripsActivity activity = this.activity;
                boolean manualDrive = DriveRecorder.manualDrive;
                DriveRecorderController.start(activity);
                // The record button is refreshed right after starting so that it matches the new
                // recording state.
                activity.updateRecordButton();
                return;
            }

            // Reset only happens after confirmation, and only the OK button hands off to
            // DialogClickListener3.
            default: {
                TripsActivity activity = this.activity;
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert);
                builder.setMessage(R.string.trips_reset_confirm);
                builder.setPositiveButton(android.R.string.ok, new DialogClickListener3(activity));
                builder.setNegativeButton(android.R.string.cancel, null).show();
                return;
            }
        }
    }
}
