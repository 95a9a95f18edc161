/*
 * The full-screen clock: a WatchFaceView (the faces change by a swipe on it or by the face button)
 * with a status line of the car link and OBD above it and a bar of buttons below. Each button runs
 * a ClockActions id through DialogClickListener2, which first marks the interaction: 0 restarts the
 * OBD link (or starts the car link), 1 closes, 2 starts the car link, 3 opens the menu, 4 the next
 * face, 5 HUD (mirrored), 6 white, 7 smooth seconds, 8 the rotation, 9 the faces' auto-advance. The
 * settings are kept in the "clock" preferences, which the phone dashboard's clock reads too. A tap
 * shows the bar; it hides again after a few seconds without a touch.
 */
package com.obtevan.myandroidauto;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import android.support.v4.media.session.b_2;
import app.carlink.media.CarSession;
import app.obd.ObdPoller;
import app.ui.ActionClickListener2;
import app.ui.ActivityCallback;
import app.ui.CarLinkBindingActivity;
import app.ui.ClockActions;
import app.ui.DialogClickListener2;
import app.ui.WatchFaceView;

public final class ClockActivity extends CarLinkBindingActivity {
    /** How long the button bar stays after the last touch. */
    private static final long CONTROLS_MS = 4000L;
    /** The number of faces WatchFaceView draws. */
    private static final int FACES = 18;

    public WatchFaceView clock;
    private TextView status;
    private LinearLayout controls;
    /** The buttons by their ClockActions id. */
    private final Button[] buttons = new Button[10];
    private final Runnable hideControls = () -> controls.setVisibility(View.GONE);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        SharedPreferences prefs = getPrefs();
        // The seconds per face while the faces advance by themselves (the main screen's clock setting).
        WatchFaceView.animationDuration = b_2.coerceInInt(getSharedPreferences("carsession", 0).getInt("clockSeconds", 5), 2, 600) * 1000L;
        clock = new WatchFaceView(this);
        clock.setDesign(prefs.getInt("design", 0));
        clock.setHud(prefs.getBoolean("hud", false));
        clock.setScaleX(clock.getHud() ? -1.0f : 1.0f);
        clock.setWhite(prefs.getBoolean("white", false));
        clock.setSmooth(prefs.getBoolean("smooth", false));
        clock.setPlaying(prefs.getBoolean("playing", false));
        clock.setOnDesignSwiped(new ActivityCallback(this, clock, 0));

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(-16777216);
        root.addView(clock, new FrameLayout.LayoutParams(-1, -1));
        float density = getResources().getDisplayMetrics().density;
        status = new TextView(this);
        status.setTextColor(-5592406);
        status.setTextSize(14.0f);
        int padding = (int) (12 * density);
        status.setPadding(padding, padding, padding, padding);
        root.addView(status, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));

        controls = new LinearLayout(this);
        controls.setGravity(Gravity.CENTER);
        controls.setBackgroundColor(-1728053248);
        int[] labels = {R.string.clock_obd, R.string.clock_close, R.string.clock_link, R.string.clock_menu, R.string.clock_next,
                R.string.clock_hud, R.string.clock_white, R.string.clock_smooth, R.string.obd_rotate_auto, R.string.clock_auto};
        for (int id = 0; id < buttons.length; id++) {
            Button button = new Button(this);
            button.setText(labels[id]);
            button.setAllCaps(false);
            button.setTextColor(-1);
            button.setBackground(null);
            button.setOnClickListener(new DialogClickListener2(this, new ClockActions(this, id)));
            controls.addView(button);
            buttons[id] = button;
        }
        root.addView(controls, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        root.setOnClickListener(new ActionClickListener2(1, this));
        setContentView(root);
        applyOrientation();
        refreshButtons();
        updateStatus();
        markInteraction();
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(hideControls);
        super.onDestroy();
    }

    public SharedPreferences getPrefs() {
        return getSharedPreferences("clock", 0);
    }

    /** The tick of the bound car link. */
    @Override
    public void onConnected() {
        updateStatus();
    }

    /** The car link and the OBD link, one line. */
    public void updateStatus() {
        CarSession session = getLinkState();
        if (session == null) {
            status.setText(R.string.obd_msg_no_session);
            return;
        }
        String car = getString(session.isCarConnected() ? R.string.carlink_notif_connected : R.string.status_car);
        ObdPoller poller = session.obdPoller;
        String obd = poller == null || poller.getStateText().isEmpty() ? getString(R.string.obd_status_off) : poller.getStateText();
        status.setText(car + " · " + getString(R.string.main_status_obd, obd));
    }

    /** Shows the buttons and starts their time again. */
    public void markInteraction() {
        controls.setVisibility(View.VISIBLE);
        handler.removeCallbacks(hideControls);
        handler.postDelayed(hideControls, CONTROLS_MS);
    }

    /** The buttons show the clock's state: the face number, the rotation, and which toggles are on. */
    public void refreshButtons() {
        buttons[4].setText(getString(R.string.clock_next, clock.getDesign() + 1, FACES));
        buttons[5].setAlpha(clock.getHud() ? 1.0f : 0.5f);
        buttons[6].setAlpha(clock.getWhite() ? 1.0f : 0.5f);
        buttons[7].setAlpha(clock.getSmooth() ? 1.0f : 0.5f);
        buttons[9].setAlpha(clock.getPlaying() ? 1.0f : 0.5f);
        int rotation = getPrefs().getInt("rotation", 0);
        buttons[8].setText(rotation == 1 ? R.string.obd_rotate_landscape : rotation == 2 ? R.string.obd_rotate_portrait : R.string.obd_rotate_auto);
    }

    /** Rotation 0 follows the phone, 1 keeps landscape, 2 keeps portrait. */
    public void applyOrientation() {
        int rotation = getPrefs().getInt("rotation", 0);
        setRequestedOrientation(rotation == 1 ? 6 : rotation == 2 ? 7 : -1);
        refreshButtons();
    }

    /** The other full screens: the main screen, the phone dashboard, the compass. */
    public void openMenu() {
        String[] items = {getString(R.string.clock_main), getString(R.string.main_phone_dash), getString(R.string.layout_compass)};
        new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert).setItems(items, (dialog, which) -> {
            Class<?> target = which == 0 ? MainActivity.class : which == 1 ? PhoneDashActivity.class : CompassActivity.class;
            startActivity(new Intent(this, target));
            finish();
        }).show();
    }
}
