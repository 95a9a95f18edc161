/*
 * Runs deferred main-screen work for MainActivity, one action per kind, so the same class can be
 * posted to a handler or passed as a callback. Most kinds delegate to a single activity method
 * such as refreshCards, refreshStatus, updateConnection or reconnect. Kind 1 collapses the
 * expandable sections, kind 4 performs the one-time startup permission request, and kind 11 opens
 * the login screen. Several kinds share a target: 2 and 7 both refresh the cards, 3, 8 and 10 all
 * refresh the status, and 12 and 13 both reconnect.
 */
package app.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obtevan.myandroidauto.MainActivity;
import com.obtevan.myandroidauto.R;
import com.obtevan.myandroidauto.account.LoginActivity;
import com.obtevan.myandroidauto.music.MusicLibrary;
import app.drive.DriveRecorderController;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class MainTask implements Runnable {
    /**
     * Chooses the branch in run(); any value above 13 falls to the default, which calls
     * checkPermissions.
     */
    public final int kind;
    public final MainActivity activity;

    public MainTask(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0: {
                MainActivity current = MainActivity.current;
                PopupWindow popup = this.activity.popup;
                if (popup != null) {
                    // The popup is dismissed only when one exists, so a null popup makes this a
                    // no-op.
                    popup.dismiss();
                }
                break;
            }
            case 1: {
                MainActivity current = MainActivity.current;
                // Collapse every expanded group and reset its header arrow
                for (Pair group : (ArrayList<Pair>) this.activity.sectionGroups) {
                    TextView header = (TextView) group.getFirst();
                    List views = (List) group.getSecond();
                    // A group counts as expanded when its first view is visible (0 is
                    // View.VISIBLE); groups that are already collapsed are left untouched.
                    if (((View) CollectionsKt.first(views)).getVisibility() == 0) {
                        for (View view : (List<View>) views) {
                            // 8 is View.GONE, so the hidden rows take no layout space.
                            view.setVisibility(8);
                        }
                        header.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 2131099703, 0);
                    }
                }
                break;
            }
            case 2: {
                MainActivity current = MainActivity.current;
                this.activity.refreshCards();
                break;
            }
            case 3: {
                MainActivity current = MainActivity.current;
                this.activity.refreshStatus();
                break;
            }
            case 4: {
                MainActivity mainActivity = this.activity;
                MainActivity current = MainActivity.current;
                // Ask for the runtime permissions only once per install
                if (!mainActivity.isFinishing() && MainActivity.current == mainActivity) {
                    // Reaching here requires a live activity that is still MainActivity.current;
                    // otherwise nothing is recorded, so a later run can still ask.
                    SharedPreferences sharedPreferences = mainActivity.getSharedPreferences("device", 0);
                    if (!sharedPreferences.getBoolean("permissionsAsked", false)) {
                        // The flag is saved before any dialog is shown, so the request is not
                        // repeated even if the user dismisses the dialog.
                        sharedPreferences.edit().putBoolean("permissionsAsked", true).apply();
                        ArrayList permissions = CollectionsKt.arrayListOf(new String[]{MusicLibrary.INSTANCE.getPermission(), "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION", "android.permission.READ_PHONE_STATE"});
                        // POST_NOTIFICATIONS is a runtime permission only from API 33, so it is
                        // added only there.
                        if (Build.VERSION.SDK_INT >= 33) {
                            permissions.add("android.permission.POST_NOTIFICATIONS");
                        }
                        ArrayList missing = new ArrayList<>();
                        for (Object permission : permissions) {
                            // Permissions for which checkPermission returns 0 are skipped; only
                            // the rest go into missing and on to the dialog.
                            if (DriveRecorderController.checkPermission(mainActivity, (String) permission) == 0) {
                                continue;
                            }
                            missing.add(permission);
                        }
                        // With nothing missing, the flow moves straight on to the
                        // notification-access prompt.
                        if (missing.isEmpty()) {
                            mainActivity.promptNotificationAccess();
                        } else {
                            DriveRecorderController.showPermissionDialog(mainActivity, R.string.permission_request_title, R.string.permission_feature_status, new BackgroundTask(mainActivity, missing, 1));
                        }
                    }
                }
                break;
            }
            case 5: {
                MainActivity current = MainActivity.current;
                this.activity.updateConnection();
                break;
            }
            case 6: {
                MainActivity current = MainActivity.current;
                this.activity.updateMedia();
                break;
            }
            case 7: {
                MainActivity current = MainActivity.current;
                MainActivity mainActivity = this.activity;
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                mainActivity.refreshCards();
                break;
            }
            case 8: {
                MainActivity current = MainActivity.current;
                MainActivity mainActivity = this.activity;
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                mainActivity.refreshStatus();
                break;
            }
            case 9: {
                MainActivity current = MainActivity.current;
                this.activity.showCardOrder(true);
                break;
            }
            case 10: {
                MainActivity current = MainActivity.current;
                this.activity.refreshStatus();
                break;
            }
            case 11: {
                MainActivity current = MainActivity.current;
                MainActivity mainActivity = this.activity;
                // loginLaunched is set before the finishing check, so it ends up true even when no
                // activity is started.
                mainActivity.loginLaunched = true;
                if (!mainActivity.isFinishing()) {
                    mainActivity.startActivity(new Intent(mainActivity, LoginActivity.class));
                }
                break;
            }
            case 12: {
                MainActivity mainActivity = this.activity;
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                MainActivity current = MainActivity.current;
                mainActivity.reconnect();
                break;
            }
            case 13: {
                MainActivity mainActivity = this.activity;
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                MainActivity current = MainActivity.current;
                mainActivity.reconnect();
                break;
            }
            default:
                // Reached by kind 14 and any higher value.
                this.activity.checkPermissions();
                break;
        }
    }
}
