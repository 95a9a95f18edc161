/*
 * Dispatches clicks from MainActivity's controls by an integer kind fixed at construction, so one
 * class serves many buttons. A kind may open a system settings screen or another activity, request
 * a permission, or pass a PlayerAction to runAfterConnect. Other kinds work with the car link:
 * stopping the service, toggling the OBD poller, showing QR codes for the local dashboard, or
 * starting a drive recording. Kind 17 builds the layout popup menu from MainActivity's visible
 * layout buttons. All state lives on the MainActivity and on the static CarLinkService.instance;
 * the listener itself keeps only kind and activity.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import app.carlink.media.CarSession;
import app.drive.DriveRecorderController;
import app.geo.LatLng;
import app.media.AsyncScheduler;
import app.obd.ObdPoller;
import app.obd.ObdPrefs;

import com.obtevan.myandroidauto.CarLogActivity;
import com.obtevan.myandroidauto.MainActivity;
import com.obtevan.myandroidauto.MusicActivity;
import com.obtevan.myandroidauto.NavActivity;
import com.obtevan.myandroidauto.PhoneDashActivity;
import com.obtevan.myandroidauto.R;
import com.obtevan.myandroidauto.SlidesActivity;
import com.obtevan.myandroidauto.carlink.CarLinkService;
import com.obtevan.myandroidauto.obd.ObdActivity;
import com.obtevan.myandroidauto.trips.DriveRecorder;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public final class MenuClickListener implements View.OnClickListener {
    /**
     * Picks the switch branch. Values 0 to 28 have their own case, and any other value falls
     * through to the flag toggle.
     */
    public final int kind;
    public final MainActivity activity;

    public MenuClickListener(MainActivity activity, int i) {
        this.kind = i;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        LatLng location = null;
        int i;
        boolean z;
        switch (this.kind) {
            case 0:
                MainActivity current = MainActivity.current;
                try {
                    // The settings screen may not exist on every device. A failed launch is
                    // caught, and the click then does nothing.
                    activity.startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                    return;
                } catch (Exception unused) {
                    return;
                }
            case 1:
                // Request code 4 comes back with the grant result to the activity's permission
                // callback.
                activity.requestPermissions(new String[]{"android.permission.READ_PHONE_STATE"}, 4);
                return;
            case 2:
                activity.startActivity(new Intent(activity, SlidesActivity.class));
                return;
            case 3:
                // With no bound service, the click sets tipPending and calls disconnectCarLink.
                // With a bound service, it unbinds, drops the reference and sends the STOP action
                // to the service.
                if (activity.carLinkService == null) {
                    activity.tipPending = true;
                    activity.disconnectCarLink();
                    return;
                }
                try {
                    // unbindService throws IllegalArgumentException when the connection is not
                    // registered. That exception is ignored so the stop still goes ahead.
                    activity.unbindService(activity.serviceConnection);
                } catch (IllegalArgumentException unused2) {
                }
                // The reference is cleared before onConnected so that call sees no service.
                activity.carLinkService = null;
                activity.startService(new Intent(activity, CarLinkService.class).setAction("com.obtevan.myandroidauto.carlink.STOP"));
                activity.onConnected();
                return;
            case 4:
                // Tethering settings are opened through an explicit component in the settings
                // package. If that launch fails, the general wireless settings open instead; if
                // that fails too, nothing happens.
                Intent className = new Intent().setClassName("com.android.settings", "com.android.settings.TetherSettings");
                Intrinsics.checkNotNullExpressionValue(className, "setClassName(...)");
                try {
                    activity.startActivity(className);
                    return;
                } catch (Exception unused3) {
                    try {
                        activity.startActivity(new Intent("android.settings.WIRELESS_SETTINGS"));
                        return;
                    } catch (Exception unused4) {
                        return;
                    }
                }
            case 5:
                CarLinkService carLinkService = CarLinkService.instance;
                // Both a running service and a car session are needed; without them a toast is
                // shown and nothing else happens.
                CarSession carSession = carLinkService != null ? carLinkService.carSession : null;
                if (carSession == null) {
                    Toast.makeText(activity, 2131362352, 1).show();
                    return;
                }
                Iterable localAddresses = DriveRecorderController.getLocalAddresses();
                ArrayList arrayList = new ArrayList();
                for (Object obj : localAddresses) {
                    String it = (String) obj;
                    // Addresses starting with "100." or "192.0.0." are dropped.
                    // Each remaining address is wrapped as an http URL on port 8765 with the path
                    // /dash.
                    if (!StringsKt.startsWith(it, "100.", false) && !StringsKt.startsWith(it, "192.0.0.", false)) {
                        arrayList.add(obj);
                    }
                }
                ArrayList arrayList2 = new ArrayList(CollectionsKt.collectionSizeOrDefault(arrayList, 10));
                Iterator it2 = arrayList.iterator();
                while (it2.hasNext()) {
                    arrayList2.add("http://" + ((String) it2.next()) + ":" + CarLinkService.PORT + "/dash");
                }
                // If every address was filtered out there is nothing to encode, so the same toast
                // as for a missing session is shown.
                if (arrayList2.isEmpty()) {
                    Toast.makeText(activity, 2131362352, 1).show();
                    return;
                }
                String string = activity.getString(2131362353);
                Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                // The session PIN is formatted into the second text shown with the codes.
                String string2 = activity.getString(2131362351, carSession.getPin());
                Intrinsics.checkNotNullExpressionValue(string2, "getString(...)");
                activity.showQrCodes(string, string2, arrayList2);
                return;
            case 6:
                String string3 = activity.getString(2131362173);
                Intrinsics.checkNotNullExpressionValue(string3, "getString(...)");
                String string4 = activity.getString(2131362172);
                Intrinsics.checkNotNullExpressionValue(string4, "getString(...)");
                // Uses the same QR dialog as kind 5, but with fixed texts and one fixed remote
                // address instead of the local ones.
                activity.showQrCodes(string3, string4, android.support.v4.media.session.b_2.singletonListOf("https://dashboard.example/livedash.html"));
                return;
            case 7:
                this.activity.showStartupDialog();
                return;
            case 8:
                this.activity.runAfterConnect(PlayerAction.CYCLE_REPEAT);
                return;
            case 9:
                DriveRecorderController.runAction(activity, new MainActionTask(activity, 0));
                return;
            case 10:
                this.activity.showStartupDialog();
                return;
            case 11:
                // Branches in order. With no saved OBD target, the startup dialog opens. With a
                // target but no poller in the current session, disconnectCarLink is called.
                // Otherwise the poller is stopped if active and started if not. The OBD row is
                // updated after every branch.
                CarSession linkState = activity.getLinkState();
                ObdPoller obdPoller = linkState != null ? linkState.obdPoller : null;
                if (ObdPrefs.getTarget(activity).length() == 0) {
                    activity.showStartupDialog();
                } else if (obdPoller == null) {
                    activity.disconnectCarLink();
                } else if (obdPoller.isActive()) {
                    obdPoller.stop();
                } else {
                    obdPoller.start();
                }
                activity.updateObdLinkRow();
                return;
            case 12:
                this.activity.runAfterConnect(PlayerAction.TOGGLE_SHUFFLE);
                return;
            case 13:
                activity.startActivity(new Intent(activity, MusicActivity.class));
                return;
            case 14:
                Iterable settings = CarCatalog.cars;
                CarSession linkState2 = activity.getLinkState();
                if (linkState2 != null) {
                    // The currently selected engine index is preselected in the list; it is 0 when
                    // there is no session.
                    i = linkState2.getEngineIndex();
                } else {
                    i = 0;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle(2131361955);
                // Labels follow the iteration order of MirrorStream.settings. The listener
                // receives the tapped position, which therefore lines up with that order.
                ArrayList labels = new ArrayList(CollectionsKt.collectionSizeOrDefault(settings, 10));
                for (CarProfile appSettings : (Iterable<CarProfile>) settings) {
                    labels.add(appSettings.label);
                }
                // show is called on the builder, so the dialog is created and displayed in one
                // step.
                builder.setSingleChoiceItems((CharSequence[]) labels.toArray(new String[0]), i, new MainDialogClickListener(activity, 4)).show();
                return;
            case 15:
                this.activity.runAfterConnect(PlayerAction.TOGGLE_PLAYBACK);
                return;
            case 16:
                this.activity.runAfterConnect(PlayerAction.TOGGLE_DEVICE);
                return;
            case 17:
                PopupWindow popupWindow = activity.popup;
                // If a popup is already open, the click only dismisses it and returns.
                if (popupWindow != null) {
                    popupWindow.dismiss();
                    return;
                }
                // Sizes are given in dp and multiplied by the display density. At density 2.0, the
                // 24 dp corner radius becomes 48 px and the 12 dp padding becomes 24 px.
                final float f = activity.getResources().getDisplayMetrics().density;
                final LinearLayout linearLayout = new LinearLayout(activity);
                linearLayout.setOrientation(1);
                linearLayout.setGravity(8388613);
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setCornerRadius(24 * f);
                gradientDrawable.setColor(-1290133722);
                // The 1 dp stroke is truncated to whole pixels, so at density 0.75 it becomes 0
                // px.
                gradientDrawable.setStroke((int) (f * 1), 872415231);
                linearLayout.setBackground(gradientDrawable);
                int i2 = (int) (f * 12);
                // Top padding is 12 dp minus 10 dp, each truncated to pixels separately. At
                // density 2.5 that gives 30 - 25 = 5 px at the top and 30 px on the other sides.
                linearLayout.setPadding(i2, i2 - ((int) (10 * f)), i2, i2);
                CarSession linkState3 = activity.getLinkState();
                String currentLayout;
                // The current layout comes from the live session when it has one. Otherwise it
                // comes from the saved carsession preference, which defaults to both.
                if (linkState3 == null || (currentLayout = linkState3.layout) == null) {
                    currentLayout = activity.getSharedPreferences("carsession", 0).getString("layout", "both");
                }
                // Layout key -> (label string, icon drawable)
                Map fromPairs = MapsKt.mapOf(new Pair[]{new Pair("dash", new Pair(Integer.valueOf(2131362026), Integer.valueOf(2131099697))), new Pair("cycle", new Pair(Integer.valueOf(2131362025), Integer.valueOf(2131099696))), new Pair("both", new Pair(Integer.valueOf(2131362022), Integer.valueOf(2131099712))), new Pair("map", new Pair(Integer.valueOf(2131362027), Integer.valueOf(2131099716))), new Pair("music", new Pair(Integer.valueOf(2131362029), Integer.valueOf(2131099713))), new Pair("obd", new Pair(Integer.valueOf(2131362030), Integer.valueOf(2131099708))), new Pair("clock", new Pair(Integer.valueOf(2131362023), Integer.valueOf(2131099693))), new Pair("photos", new Pair(Integer.valueOf(2131362031), Integer.valueOf(2131099725))), new Pair("compass", new Pair(Integer.valueOf(2131362024), Integer.valueOf(2131099695))), new Pair("mirror", new Pair(Integer.valueOf(2131362028), Integer.valueOf(2131099717)))});
                Map<String, ImageButton> map = activity.layoutButtons;
                // layoutButtons is set later than construction, and reading it before then throws.
                if (map == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("layoutButtons");
                    throw null;
                }
                // Only visible layout buttons that have an entry in the table get a row. The row
                // for the current layout is marked selected and uses the theme color, while the
                // others get a fixed color. Tapping a row runs ViewClickAction on the matching
                // button.
                for (Map.Entry<String, ImageButton> entry : map.entrySet()) {
                    String key = entry.getKey();
                    ImageButton value = entry.getValue();
                    if (value.getVisibility() == 0) {
                        Pair pair = (Pair) fromPairs.get(key);
                        if (pair != null) {
                            final int intValue = ((Number) pair.getFirst()).intValue();
                            final int intValue2 = ((Number) pair.getSecond()).intValue();
                            String string5 = activity.getString(intValue);
                            Intrinsics.checkNotNullExpressionValue(string5, "getString(...)");
                            MainActivity.addControlRow(activity, f, linearLayout, string5, intValue2, Intrinsics.areEqual(key, currentLayout), Intrinsics.areEqual(key, currentLayout) ? activity.getColor(2130968576) : -12958386, new PerformClickLambda(value, 1));
                        }
                    }
                }
                // The last row reflects the service state. Its label, icon and color depend on
                // whether carLinkService is bound, and tapping it runs MainActionTask kind 3.
                if (activity.carLinkService != null) {
                    z = true;
                } else {
                    z = false;
                }
                String string6 = activity.getString(z ? 2131361870 : 2131361858);
                Intrinsics.checkNotNullExpressionValue(string6, "getString(...)");
                MainActivity.addControlRow(activity, f, linearLayout, string6, z ? 2131099715 : 2131099714, false, z ? -11904416 : activity.getColor(2130968576), new MainActionTask(activity, 3));
                // -2 is WRAP_CONTENT for both sizes. Being focusable, with a transparent
                // background and outside touch enabled, lets a tap outside close the popup.
                final PopupWindow popupWindow2 = new PopupWindow(linearLayout, -2, -2, true);
                popupWindow2.setBackgroundDrawable(new ColorDrawable(0));
                popupWindow2.setOutsideTouchable(true);
                popupWindow2.setAnimationStyle(android.R.style.Animation_InputMethod);
                // The popup is stored in popup, so the next click of this kind dismisses it
                // instead of building another.
                popupWindow2.setOnDismissListener(new PopupDismissListener(activity));
                linearLayout.setOnTouchListener(new KeyTouchListener(activity, 0));
                activity.popup = popupWindow2;
                View findViewById = activity.findViewById(2131165286);
                // measure(0, 0) uses UNSPECIFIED specs, so the menu's size is known before it is
                // placed.
                linearLayout.measure(0, 0);
                int[] iArr = new int[2];
                findViewById.getLocationInWindow(iArr);
                // For example, an anchor at x 900 that is 100 wide, with a menu 400 wide, puts the
                // menu's left edge at 600. The menu's bottom sits 8 dp above the anchor's top.
                int i4 = iArr[0];
                // Right-align the menu with the anchor and open it just above
                popupWindow2.showAtLocation(findViewById, 0, findViewById.getWidth() + i4 - linearLayout.getMeasuredWidth(), iArr[1] - linearLayout.getMeasuredHeight() - (int) (8 * f));
                // The anchor rotates 180 degrees over 150 ms while the menu opens.
                findViewById.animate().rotation(180.0f).setDuration(150L).start();
                // updateRunnable is posted to the activity's handler to run 5 s later.
                activity.handler.postDelayed(activity.updateRunnable, 5000L);
                return;
            case 18:
                // Passes the click on to another button, so both share that button's handler.
                this.activity.findViewById(2131165262).performClick();
                return;
            case 19:
                activity.startActivity(new Intent(activity, PhoneDashActivity.class));
                return;
            case 20:
                this.activity.findViewById(R.id.btnMirror).performClick();
                return;
            case 21:
                // With a saved OBD target, RELEASE_PLAYER is sent before ObdActivity opens;
                // without one, the activity opens directly.
                if (ObdPrefs.getTarget(activity).length() > 0) {
                    activity.runAfterConnect(PlayerAction.RELEASE_PLAYER);
                }
                activity.startActivity(new Intent(activity, ObdActivity.class));
                return;
            case 22:
                boolean z2 = DriveRecorder.manualDrive;
                // A recording can start without the phone's location only when a manual drive is
                // active or the car supplies a usable fix.
                if (!DriveRecorder.manualDrive && !AsyncScheduler.isLocationEnabled(activity)) {
                    // A location from the car counts only while it is connected and at most 10 s old
                    CarLinkService carLinkService2 = CarLinkService.instance;
                    if (carLinkService2 != null) {
                        CarSession carSession2 = carLinkService2.carSession;
                        if (carSession2 != null) {
                            LatLng lastLocation = carSession2.carLocation;
                            if (lastLocation != null && carSession2.isCarConnected() && SystemClock.elapsedRealtime() - carSession2.carLocationMs < 10000L) {
                                location = lastLocation;
                            }
                        }
                    }
                    // With no fresh car fix, for example one taken 12000 ms ago, location
                    // permission is requested with code 24. This is skipped if a car session is
                    // connected, in which case recording starts without a fix.
                    if (location == null) {
                        CarLinkService carLinkService3 = CarLinkService.instance;
                        if (carLinkService3 == null) {
                            activity.requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 24);
                            return;
                        }
                        CarSession carSession3 = carLinkService3.carSession;
                        if (carSession3 == null || !carSession3.isCarConnected()) {
                            activity.requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 24);
                            return;
                        }
                    }
                }
                // manualDrive is read before startRecording, so the later check uses the value
                // from before that call.
                boolean z3 = DriveRecorder.manualDrive;
                DriveRecorderController.startRecording(activity);
                activity.updateRecordButton();
                if (!z3 && AsyncScheduler.hasLocationPermission(activity)) {
                    activity.requestLocationPermission();
                    return;
                }
                return;
            case 23:
                activity.startActivity(new Intent(activity, NavActivity.class));
                return;
            case 24:
                this.activity.runAfterConnect(PlayerAction.SHOW_PANEL_EIGHT);
                return;
            case 25:
                this.activity.runAfterConnect(PlayerAction.SHOW_PANEL_TWO);
                return;
            case 26:
                activity.startActivity(new Intent(activity, CarLogActivity.class));
                return;
            case 27:
                this.activity.runAfterConnect(PlayerAction.REFRESH_QUEUE);
                return;
            case 28:
                this.activity.runAfterConnect(PlayerAction.CLEAR_QUEUE);
                return;
            default:
                // Any kind without its own case lands here, including negative values and values
                // above 28.
                this.activity.runAfterConnect(PlayerAction.TOGGLE_FLAG);
                return;
        }
    }
}
