/*
 * Click handlers for MainActivity, with one behaviour per kind. Some kinds act directly, such as
 * toggling the volume row, requesting permissions, or opening the trips and login screens. Others
 * build dialogs whose buttons and switches are wired to sibling listeners in this package:
 * CheckedChangeListener for settings, PinDialogClickListener for the PIN and
 * MainDialogClickListener for the account dialog. Volume and connection actions go through
 * runAfterConnect rather than running at once.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.obtevan.myandroidauto.MainActivity;
import com.obtevan.myandroidauto.R;
import com.obtevan.myandroidauto.account.LoginActivity;
import com.obtevan.myandroidauto.trips.TripsActivity;
import com.obtevan.myandroidauto.music.MusicLibrary;
import app.carlink.media.CarSession;
import app.encoding.AppUtils;

import java.util.ArrayList;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class MainClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick; values above 13 reach the account dialog in the default
     * branch.
     */
    public final int kind;
    public final MainActivity activity;

    public MainClickListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                MainActivity current = MainActivity.current;
                View volumeRow = this.activity.volumeRow;
                // A null volumeRow ends in a thrown exception instead of a silent no-op.
                if (volumeRow == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("volumeRow");
                    throw null;
                }
                // Flips between VISIBLE (0) and GONE (8).
                volumeRow.setVisibility(volumeRow.getVisibility() == 0 ? 8 : 0);
                return;
            }
            case 1: {
                MainActivity current = MainActivity.current;
                this.activity.runAfterConnect(PlayerAction.VOLUME_DOWN);
                return;
            }
            case 2: {
                MainActivity current = MainActivity.current;
                this.activity.runAfterConnect(PlayerAction.VOLUME_UP);
                return;
            }
            case 3: {
                MainActivity current = MainActivity.current;
                MainActivity mainActivity = this.activity;
                // A new settings view is inflated on every click, so the switch states are always
                // reloaded from the preferences.
                View viewInflate = mainActivity.getLayoutInflater().inflate(R.layout.settings_content, null);
                SharedPreferences sharedPreferences = mainActivity.getSharedPreferences("carsession", 0);
                Switch evenSwitch = (Switch) viewInflate.findViewById(R.id.sw_even);
                evenSwitch.setChecked(sharedPreferences.getBoolean("even", false));
                // Kind 5 in CheckedChangeListener defers this change through runAfterConnect
                // instead of writing it to the preferences here.
                evenSwitch.setOnCheckedChangeListener(new CheckedChangeListener(5, mainActivity));
                Switch resumeSwitch = (Switch) viewInflate.findViewById(R.id.sw_startup_resume);
                resumeSwitch.setChecked(sharedPreferences.getBoolean("resume", false));
                // Kind 7 reaches that listener's default branch, which needs the preferences
                // object rather than the activity as its target.
                resumeSwitch.setOnCheckedChangeListener(new CheckedChangeListener(7, sharedPreferences));
                Switch carLinkSwitch = (Switch) viewInflate.findViewById(R.id.sw_carlink);
                carLinkSwitch.setOnCheckedChangeListener(new CheckedChangeListener(6, mainActivity));
                // The switch and its hint are kept on the activity so refreshCarLinkSwitch can
                // update them. The listener is attached first, so if that refresh changes the
                // checked state, kind 6 runs.
                mainActivity.carLinkSwitch = carLinkSwitch;
                mainActivity.carLinkHint = (TextView) viewInflate.findViewById(R.id.sw_carlink_hint);
                mainActivity.refreshCarLinkSwitch();
                // Closing the dialog by any route runs DialogDismissListener kind 2.
                new AlertDialog.Builder(mainActivity, android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle(R.string.menu_settings).setView(viewInflate).setPositiveButton(android.R.string.ok, null).setOnDismissListener(new DialogDismissListener(2, mainActivity)).show();
                return;
            }
            case 4: {
                MainActivity current = MainActivity.current;
                this.activity.showCardOrder(false);
                return;
            }
            case 5: {
                MainActivity current = MainActivity.current;
                MainActivity mainActivity = this.activity;
                AppUtils.requestLocationPermissions(mainActivity, 0);
                // Kinds 5 and 10 run these same two steps.
                mainActivity.refreshPermissionButtons();
                return;
            }
            case 6: {
                MainActivity current = MainActivity.current;
                MainActivity mainActivity = this.activity;
                mainActivity.runAfterConnect(new MainResultHandler(mainActivity, 1));
                return;
            }
            case 7: {
                MainActivity current = MainActivity.current;
                // Request codes 1, 2 and 3 in this and the next two kinds let the permission
                // result callback tell the requests apart.
                this.activity.requestPermissions(new String[]{MusicLibrary.INSTANCE.getPermission()}, 1);
                return;
            }
            case 8: {
                MainActivity current = MainActivity.current;
                this.activity.requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, 2);
                return;
            }
            case 9: {
                MainActivity current = MainActivity.current;
                Activity activity = this.activity;
                // Below API 33 notifications need no runtime grant, so the click does nothing.
                if (Build.VERSION.SDK_INT >= 33) {
                    activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 3);
                    return;
                }
                return;
            }
            case 10: {
                MainActivity current = MainActivity.current;
                MainActivity mainActivity = this.activity;
                AppUtils.requestLocationPermissions(mainActivity, 0);
                mainActivity.refreshPermissionButtons();
                return;
            }
            case 11: {
                MainActivity current = MainActivity.current;
                Context context = this.activity;
                context.startActivity(new Intent(context, TripsActivity.class));
                return;
            }
            case 12: {
                MainActivity current = MainActivity.current;
                MainActivity mainActivity = this.activity;
                EditText editText = new EditText(mainActivity);
                editText.setInputType(2);
                CarSession carSession = mainActivity.getCarSession();
                // Prefills the stored PIN from the live CarSession if one exists, otherwise from
                // the "carsession" preferences with an empty default.
                editText.setText(carSession != null ? carSession.getPin() : mainActivity.getSharedPreferences("carsession", 0).getString("pin", ""));
                editText.setHint(mainActivity.getString(R.string.pin_prompt));
                new AlertDialog.Builder(mainActivity, android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle(R.string.pin_title).setMessage(R.string.login_pin_prompt).setView(editText).setPositiveButton(android.R.string.ok, new PinDialogClickListener(editText, mainActivity, 0)).setNegativeButton(android.R.string.cancel, null).show();
                return;
            }
            case 13: {
                MainActivity current = MainActivity.current;
                Context context = this.activity;
                Intrinsics.checkNotNullParameter(context, "this$0");
                context.startActivity(new Intent(context, LoginActivity.class));
                return;
            }
            default: {
                MainActivity current = MainActivity.current;
                MainActivity mainActivity = this.activity;
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity, android.R.style.Theme_DeviceDefault_Dialog_Alert);
                // Null preference values are turned into empty strings, so neither the title nor
                // the message receives null.
                String name = mainActivity.getSharedPreferences("account", 0).getString("name", "");
                AlertDialog.Builder titledBuilder = builder.setTitle(name == null ? "" : name);
                String email = mainActivity.getSharedPreferences("account", 0).getString("email", "");
                String emailText = email == null ? "" : email;
                String mobile = mainActivity.getSharedPreferences("account", 0).getString("mobile", "");
                Iterable contacts = CollectionsKt.listOf(new String[]{emailText, mobile != null ? mobile : ""});
                // Only list the contact details that are filled in
                ArrayList lines = new ArrayList<>();
                for (Object contact : contacts) {
                    if (((String) contact).length() > 0) {
                        lines.add(contact);
                    }
                }
                // The kept entries are joined with newlines through joinToString, so with an empty
                // mobile only the email remains. Continue and sign-out go to
                // MainDialogClickListener kinds 0 and 1, and cancel just closes the dialog.
                titledBuilder.setMessage(CollectionsKt.joinToString(lines, "\n", "", "", -1, "...", null)).setPositiveButton(R.string.login_continue, new MainDialogClickListener(mainActivity, 0)).setNeutralButton(R.string.login_sign_out, new MainDialogClickListener(mainActivity, 1)).setNegativeButton(android.R.string.cancel, null).show();
                return;
            }
        }
    }
}
