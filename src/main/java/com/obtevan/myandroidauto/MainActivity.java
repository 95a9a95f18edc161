/*
 * The launcher screen and the app's hub. It binds the car link (CarLinkBindingActivity) and shows
 * the link's status, the car PIN, the account chip, the player with its volume row, the car layout
 * buttons and the sections built below them: the menu of the other screens, the car settings, the
 * OBD settings and the missing permissions. The views hand their clicks to the app/ui handlers
 * (MainClickListener, MenuClickListener, MultiClickListener, LongClickListener, CheckedChangeListener,
 * SeekBarHandler, ThresholdClickListener, DialogClickListener2 ...), which call back into the members
 * here. Commands for the session go through runAfterConnect, which starts and binds the car link when
 * no session is held and runs them once it connects. The base class calls onConnected every second
 * while the screen is started, which keeps the status, the player and the layout buttons current.
 */
package com.obtevan.myandroidauto;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import app.background.DispatchRunnable;
import app.carlink.media.CarSession;
import app.carlink.media.MediaItem;
import app.encoding.AppUtils;
import app.media.AsyncScheduler;
import app.media.PinUi;
import app.obd.ObdParam;
import app.obd.ObdParams;
import app.obd.ObdPoller;
import app.obd.ObdPrefs;
import app.tasks.ExpandRunnable;
import app.ui.ActivityAction;
import app.ui.CarCatalog;
import app.ui.CarLinkBindingActivity;
import app.ui.CarProfile;
import app.ui.CheckedChangeListener;
import app.ui.DialogClickListener2;
import app.ui.DialogDismissListener;
import app.ui.RestoreMovedViewOnDismiss;
import app.ui.GaugeView;
import app.ui.LinkDialogHandler;
import app.ui.LongClickListener;
import app.ui.MainActionTask;
import app.ui.MainClickListener;
import app.ui.MainDialogClickListener;
import app.ui.MainSeekBarListener;
import app.ui.MainTask;
import app.ui.MenuClickListener;
import app.ui.MultiClickListener;
import app.ui.MultiDialogClickListener;
import app.ui.PerformClickLambda;
import app.ui.PinPrefListener;
import app.ui.ResultHandler;
import app.ui.SeekBarHandler;
import app.ui.ThresholdClickListener;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import com.obtevan.myandroidauto.account.Account;
import com.obtevan.myandroidauto.account.LoginActivity;
import com.obtevan.myandroidauto.carlink.CarLinkService;
import com.obtevan.myandroidauto.music.MusicLibrary;
import com.obtevan.myandroidauto.obd.ObdAdapterPicker;
import com.obtevan.myandroidauto.trips.DriveRecorder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.Pair;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends CarLinkBindingActivity {
    /** The main screen while it exists (set in onCreate, cleared in onDestroy). */
    public static MainActivity current;
    /** The last main screen created; the account helpers reach it through this. */
    public static MainActivity instance;

    /** Request codes of the screen-capture consent: mirroring, and the phone's sound for the car. */
    private static final int MIRROR_CONSENT = 5;
    private static final int AUDIO_CONSENT = 6;
    /** Request code of the OBD adapter picker's Bluetooth permissions. */
    private static final int OBD_PICKER = 44;

    /** The colours the OBD colour buttons step through; the first two are ObdPrefs' defaults. */
    private static final int[] PALETTE = {-16718432, -44462, -18611, -5317, -12532481, -2080517, -1};

    /** Map styles of the car's map (the tile styles the map code knows). */
    private static final String[] MAP_STYLES = {"day", "night", "night2"};
    private static final int[] MAP_STYLE_LABELS = {R.string.main_style_day, R.string.main_style_night, R.string.main_style_night2};

    /** Dismisses the layout popup; posted 5 s after the popup opens and after each touch on it. */
    public final MainTask updateRunnable = new MainTask(this, 0);
    public PopupWindow popup;
    /** The car link button; MainActionTask and MenuClickListener kind 18 click it. */
    public View carLink;
    /** A tip is shown once the car link started by the button connects. */
    public boolean tipPending;
    /** The layout buttons by layout key: dash, cycle, both, map, music, obd, clock, photos, compass, mirror. */
    public Map<String, ImageButton> layoutButtons;
    public View volumeRow;
    public TextView volumeText;
    /** True while the user drags the position or the volume bar, so the tick leaves that bar alone. */
    public boolean positionTracking;
    public boolean volumeTracking;
    /** The settings dialog's car-audio switch and its hint while that dialog is open. */
    public Switch carLinkSwitch;
    public TextView carLinkHint;
    /** The QR-code dialog and the slideshow dialog while they are open. */
    public Dialog primaryDialog;
    public Dialog secondaryDialog;
    /** Set while code changes the accept-cars or the car-audio switch, so their listeners ignore it. */
    public boolean acceptCarsUpdating;
    public boolean carLinkBusy;
    /** The sign-in screen was opened on this screen's first open. */
    public boolean loginLaunched;
    /** Each section's header and the rows it folds. */
    public final ArrayList<Pair> sectionGroups = new ArrayList<>();

    private final ArrayList<Function1> pendingActions = new ArrayList<>();
    private TextView statusText;
    private TextView accountText;
    private TextView pinText;
    private PinPrefListener pinListener;
    private TextView nowPlaying;
    private SeekBar positionBar;
    private TextView timeText;
    private ImageButton playButton;
    private SeekBar volumeBar;
    private Button shuffleButton;
    private Button repeatButton;
    private Button outputButton;
    private Button muteButton;
    private Switch acceptSwitch;
    private Button heartbeatButton;
    private Button mapStyleButton;
    private Button engineSoundButton;
    private Button engineCarButton;
    private Button recordButton;
    private TextView obdAdapterText;
    private TextView obdMonitorText;
    private Button obdLinkButton;
    private LinearLayout obdPanel;
    private final LinkedHashMap<String, View> permissionButtons = new LinkedHashMap<>();
    private TextView permissionsDone;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;
        instance = this;
        setContentView(R.layout.activity_main);
        SharedPreferences session = getSharedPreferences("carsession", 0);

        statusText = findViewById(R.id.status);
        statusText.setOnClickListener(new MenuClickListener(this, 18));
        accountText = findViewById(R.id.account);
        pinText = findViewById(R.id.pin);
        pinText.setOnClickListener(new MainClickListener(this, 12));
        // Kept in a field: the preferences hold their listeners only weakly.
        pinListener = new PinPrefListener(session, pinText, this);
        session.registerOnSharedPreferenceChangeListener(pinListener);
        PinUi.updatePinStatus(session, pinText, this);
        carLink = findViewById(R.id.carLink);
        carLink.setOnClickListener(new MenuClickListener(this, 3));
        findViewById(R.id.expandMenu).setOnClickListener(new MenuClickListener(this, 17));

        nowPlaying = findViewById(R.id.nowPlaying);
        positionBar = findViewById(R.id.position);
        positionBar.setOnSeekBarChangeListener(new MainSeekBarListener(this, 0));
        timeText = findViewById(R.id.time);
        findViewById(R.id.prev).setOnClickListener(new MenuClickListener(this, 27));
        playButton = findViewById(R.id.play);
        playButton.setOnClickListener(new MainClickListener(this, 6));
        findViewById(R.id.next).setOnClickListener(new MenuClickListener(this, 28));
        shuffleButton = findViewById(R.id.shuffle);
        shuffleButton.setOnClickListener(new MenuClickListener(this, 12));
        repeatButton = findViewById(R.id.repeat);
        repeatButton.setOnClickListener(new MenuClickListener(this, 8));
        outputButton = findViewById(R.id.output);
        outputButton.setOnClickListener(new MenuClickListener(this, 16));
        muteButton = findViewById(R.id.mute);
        muteButton.setOnClickListener(new MenuClickListener(this, 29));
        findViewById(R.id.volume).setOnClickListener(new MainClickListener(this, 0));
        volumeRow = findViewById(R.id.volumeRow);
        findViewById(R.id.volDown).setOnClickListener(new MainClickListener(this, 1));
        findViewById(R.id.volUp).setOnClickListener(new MainClickListener(this, 2));
        volumeBar = findViewById(R.id.volumeBar);
        volumeBar.setOnSeekBarChangeListener(new MainSeekBarListener(this, 1));
        volumeText = findViewById(R.id.volumeText);

        layoutButtons = new LinkedHashMap<>();
        layoutButtons.put("dash", findViewById(R.id.btnDash));
        layoutButtons.put("cycle", findViewById(R.id.btnCycle));
        layoutButtons.put("both", findViewById(R.id.btnBoth));
        layoutButtons.put("map", findViewById(R.id.btnMap));
        layoutButtons.put("music", findViewById(R.id.btnMusic));
        layoutButtons.put("obd", findViewById(R.id.btnObd));
        layoutButtons.put("clock", findViewById(R.id.btnClock));
        layoutButtons.put("photos", findViewById(R.id.btnPhotos));
        layoutButtons.put("compass", findViewById(R.id.btnCompass));
        layoutButtons.put("mirror", findViewById(R.id.btnMirror));
        for (Map.Entry<String, ImageButton> entry : layoutButtons.entrySet()) {
            entry.getValue().setOnClickListener(new MultiClickListener(entry.getKey(), this, entry.getValue(), 2));
        }
        // Long presses open the settings that belong to a layout.
        layoutButtons.get("photos").setOnLongClickListener(new LongClickListener(this, 0));
        layoutButtons.get("dash").setOnLongClickListener(new LongClickListener(this, 1));
        layoutButtons.get("both").setOnLongClickListener(new LongClickListener(this, 2));
        layoutButtons.get("cycle").setOnLongClickListener(new LongClickListener(this, 3));
        layoutButtons.get("clock").setOnLongClickListener(new LongClickListener(this, 4));
        layoutButtons.get("obd").setOnLongClickListener(new LongClickListener(this, 5));

        buildSections((LinearLayout) findViewById(R.id.sections), session);
        // The sections start folded.
        new MainTask(this, 1).run();
        updateAccountView();
        onConnected();
        handleIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    /** The extras other parts open this screen with: the OBD settings, and a request to mirror. */
    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (intent.getBooleanExtra("obdSettings", false)) {
            intent.removeExtra("obdSettings");
            showObdSettings();
        }
        if (intent.getBooleanExtra("startMirror", false)) {
            intent.removeExtra("startMirror");
            startMirror();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        current = this;
        // Sign-in is offered once, on the app's first open; the permissions are asked after it.
        if (!loginLaunched && LoginActivity.Companion.firstOpen(this)) {
            handler.post(new MainTask(this, 11));
        } else {
            handler.postDelayed(new MainTask(this, 4), 800L);
        }
        handler.post(new MainTask(this, 14));
        updateAccountView();
    }

    @Override
    public void onDestroy() {
        getSharedPreferences("carsession", 0).unregisterOnSharedPreferenceChangeListener(pinListener);
        if (popup != null) {
            popup.dismiss();
        }
        if (current == this) {
            current = null;
        }
        super.onDestroy();
    }

    /** The link stays as the user left it: on at first, off after the car link button stopped it. */
    @Override
    public boolean shouldAutoBind() {
        return getSharedPreferences("carsession", 0).getBoolean("linkOn", true);
    }

    // ---- the session ----

    /** The session (getLinkState), under the name the main screen's helpers use. */
    public CarSession getCarSession() {
        return getLinkState();
    }

    /** Runs the command on the session now, or starts the car link and runs it once it connects. */
    public void runAfterConnect(Function1 action) {
        CarSession session = getLinkState();
        if (session != null) {
            action.invoke(session);
            onConnected();
            return;
        }
        pendingActions.add(action);
        bindCarLink(true);
        refreshStatus();
    }

    @Override
    public void onReady() {
        CarSession session = getLinkState();
        if (session != null) {
            ArrayList<Function1> actions = new ArrayList<>(pendingActions);
            pendingActions.clear();
            for (Function1 action : actions) {
                action.invoke(session);
            }
        }
        if (tipPending) {
            tipPending = false;
            showToast(getString(R.string.main_link_tip, CarLinkService.PORT));
        }
    }

    /** The base class's one-second tick, and the link's connect and disconnect. */
    @Override
    public void onConnected() {
        refreshStatus();
        updateMedia();
        refreshSettings();
    }

    /** Starts the car link and binds it (the callers' name: it ends a disconnected state). */
    public void disconnectCarLink() {
        bindCarLink(true);
        refreshStatus();
    }

    /** Retries an OBD link that has not come up since the adapter was chosen. */
    public void reconnect() {
        CarSession session = getLinkState();
        ObdPoller poller = session != null ? session.obdPoller : null;
        if (poller != null && !poller.isActive() && ObdPrefs.getTarget(this).length() > 0) {
            poller.start();
        }
        updateObdLinkRow();
    }

    /** Is the session's audio heard here: from the phone while it plays there, else in a linked car. */
    public boolean isAudioRouted(CarSession session) {
        if ("phone".equals(session.audioOutput)) {
            return session.phonePlaying || session.phoneBuffering;
        }
        return session.isCarConnected();
    }

    // ---- status ----

    public void refreshStatus() {
        updateConnection();
        updateObdLinkRow();
        updateRecordButton();
        refreshCarLinkSwitch();
    }

    /** The status line, the car link button and the accept-cars switch. */
    public void updateConnection() {
        CarSession session = getLinkState();
        String status;
        if (session == null) {
            status = getString(R.string.main_status_off);
        } else if (session.isCarConnected()) {
            status = getString(R.string.main_status_connected, session.carName);
        } else {
            status = getString(R.string.main_status_waiting, CarLinkService.PORT);
        }
        if (session != null && session.obdPoller != null && session.obdPoller.getStateText().length() > 0) {
            status = status + "\n" + getString(R.string.main_status_obd, session.obdPoller.getStateText());
        }
        statusText.setText(status);
        ((Button) carLink).setText(carLinkService != null ? R.string.carlink_stop : R.string.carlink_start);
        updateCarLinkTint(session);
        if (acceptSwitch != null) {
            acceptCarsUpdating = true;
            acceptSwitch.setChecked(session == null || session.active);
            acceptSwitch.setEnabled(session != null);
            acceptCarsUpdating = false;
        }
    }

    /** The car link button's colour: green with a car, the accent while waiting, grey when off. */
    public void updateCarLinkTint(CarSession session) {
        int colour = session == null ? -7829368 : session.isCarConnected() ? -11751600 : getColor(R.color.accent);
        carLink.setBackgroundTintList(ColorStateList.valueOf(colour));
        updateObdLinkRow();
    }

    public void updateMedia() {
        CarSession session = getLinkState();
        MediaItem item = session != null ? session.current() : null;
        if (item == null) {
            nowPlaying.setText(R.string.main_nothing_playing);
        } else {
            nowPlaying.setText(item.artist == null || item.artist.isEmpty() ? item.title : item.title + " · " + item.artist);
        }
        if (session == null) {
            playButton.setImageResource(R.drawable.ic_play);
            return;
        }
        playButton.setImageResource(session.isPlaying() ? R.drawable.ic_pause : R.drawable.ic_play);
        if (!positionTracking) {
            long position = session.getPositionMs();
            positionBar.setMax((int) Math.max(0L, session.durationMs));
            positionBar.setProgress((int) position);
            timeText.setText(formatDuration((int) position));
        }
        if (!volumeTracking) {
            volumeBar.setProgress(session.volume);
            volumeText.setText(getString(R.string.volume_fmt, session.volume));
        }
        shuffleButton.setAlpha(session.shuffleEnabled ? 1.0f : 0.5f);
        repeatButton.setText(getString(R.string.main_repeat, session.repeatMode));
        outputButton.setText(getString(R.string.main_output, session.audioOutput));
        muteButton.setText(session.muted ? R.string.main_unmute : R.string.main_mute);
    }

    /** Marks the current layout among the layout buttons. */
    public void refreshCards() {
        CarSession session = getLinkState();
        String layout = session != null && session.layout != null ? session.layout : getSharedPreferences("carsession", 0).getString("layout", "both");
        for (Map.Entry<String, ImageButton> entry : layoutButtons.entrySet()) {
            boolean selected = entry.getKey().equals(layout);
            entry.getValue().setSelected(selected);
            entry.getValue().setBackgroundTintList(selected ? ColorStateList.valueOf(getColor(R.color.accent)) : null);
        }
    }

    /** Shows every setting's saved value. */
    public void refreshSettings() {
        SharedPreferences session = getSharedPreferences("carsession", 0);
        CarSession link = getLinkState();
        SharedPreferences prefs = link != null ? link.prefs : session;
        updateHeartbeatText(heartbeatButton, this, prefs.getInt("heartbeatMisses", 3));
        String style = prefs.getString("mapstyle", MAP_STYLES[0]);
        int label = MAP_STYLE_LABELS[0];
        for (int i = 0; i < MAP_STYLES.length; i++) {
            if (MAP_STYLES[i].equals(style)) {
                label = MAP_STYLE_LABELS[i];
            }
        }
        mapStyleButton.setText(getString(R.string.main_map_style, getString(label)));
        engineSoundButton.setText(prefs.getBoolean("engineSound", false) ? R.string.main_engine_sound_on : R.string.main_engine_sound_off);
        int engine = prefs.getInt("engineCar", 0);
        List cars = CarCatalog.cars;
        engineCarButton.setText(getString(R.string.main_engine_car, ((CarProfile) cars.get(Math.max(0, Math.min(engine, cars.size() - 1)))).label));
        updateObdAdapterDescription();
        updateObdMonitorDescription();
        refreshCards();
    }

    public void updateObdAdapterDescription() {
        String label = ObdPrefs.getLabel(this);
        if (label.isEmpty()) {
            label = ObdPrefs.getTarget(this);
        }
        obdAdapterText.setText(getString(R.string.main_obd_adapter, label.isEmpty() ? getString(R.string.obd_adapter_off) : label));
    }

    public void updateObdMonitorDescription() {
        StringBuilder names = new StringBuilder();
        for (String id : ObdPrefs.getMonitoredParams(this)) {
            ObdParam param = ObdParams.findById(id);
            if (param != null) {
                names.append(names.length() > 0 ? ", " : "").append(param.name);
            }
        }
        obdMonitorText.setText(getString(R.string.main_obd_gauges, names.toString()));
    }

    /** The OBD link button: what a click does now, and the link's state. */
    public void updateObdLinkRow() {
        if (obdLinkButton == null) {
            return;
        }
        CarSession session = getLinkState();
        ObdPoller poller = session != null ? session.obdPoller : null;
        obdLinkButton.setText(poller != null && poller.isActive() ? R.string.main_obd_stop : R.string.main_obd_start);
    }

    public void updateRecordButton() {
        recordButton.setText(DriveRecorder.manualDrive ? R.string.trip_record_stop : R.string.trip_record_start);
    }

    /** The settings dialog's switch follows the running audio capture. */
    public void refreshCarLinkSwitch() {
        if (carLinkSwitch == null) {
            return;
        }
        CarSession session = getLinkState();
        carLinkBusy = true;
        carLinkSwitch.setChecked(session != null && session.phoneAudioSession != null);
        carLinkSwitch.setEnabled(session != null && Build.VERSION.SDK_INT >= 29);
        carLinkBusy = false;
        if (carLinkHint != null) {
            carLinkHint.setText(session == null ? R.string.main_audio_hint_off : R.string.main_audio_hint);
        }
    }

    /** The account chip: sign in when signed out, the account dialog when signed in. */
    public void updateAccountView() {
        if (Account.INSTANCE.loggedIn(this)) {
            accountText.setText(getString(R.string.account_logged_in, Account.INSTANCE.name(this)));
            accountText.setOnClickListener(new MainClickListener(this, 14));
        } else {
            accountText.setText(R.string.account_log_in);
            accountText.setOnClickListener(new MainClickListener(this, 13));
        }
    }

    // ---- messages and the account ----

    public void showToast(String message) {
        Toast.makeText(this, message, 1).show();
    }

    public void showError(String message) {
        new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * Saves the account's name, e-mail and mobile on the server (a changed e-mail with the code that
     * was sent to it); on success the profile is kept, done runs and the dialog closes.
     */
    public void registerAccount(AlertDialog dialog, String name, String email, String mobile, String code, Function0 done) {
        JSONObject body = new JSONObject();
        try {
            body.put("token", Account.INSTANCE.token(this)).put("name", name).put("email", email).put("mobile", mobile);
            if (code != null) {
                body.put("code", code);
            }
        } catch (JSONException e) {
            showError(e.getMessage());
            return;
        }
        new Thread(new DispatchRunnable(new ActivityAction(1, body), this, new ResultHandler(this, done, dialog, 0))).start();
    }

    // The Kotlin callbacks' names for the same members.

    public void toast(String message) {
        showToast(message);
    }

    public void showAccount() {
        updateAccountView();
    }

    public void askEmailCode(AlertDialog dialog, String name, String email, String mobile) {
        new LinkDialogHandler(this, dialog, name, email, mobile).invoke(new JSONObject());
    }

    public boolean heard(CarSession session) {
        return isAudioRouted(session);
    }

    public void showObdLink() {
        updateObdLinkRow();
    }

    // ---- dialogs ----

    /** The order of the dashboard cards (the tile-order dialog). */
    public void showCardOrder(boolean posted) {
        // A posted request is dropped once the screen is closing.
        if (posted && (isFinishing() || isDestroyed())) {
            return;
        }
        AppUtils.showHelpDialog(this);
    }

    /** The start-up setup: choose the OBD adapter; the link restarts on the new one. */
    public void showStartupDialog() {
        new ObdAdapterPicker(this, OBD_PICKER, new MainActionTask(this, 1)).show();
    }

    /** The slideshow's folder and interval; retry clicks the photos button again once a folder is set. */
    public void showSlideshowSettings(PerformClickLambda retry) {
        SharedPreferences photos = getSharedPreferences("photos", 0);
        String url = photos.getString("url", "");
        EditText urlField = createField(this, R.string.main_slideshow_url, url == null ? "" : url, 17);
        EditText intervalField = createField(this, R.string.main_slideshow_interval, String.valueOf(photos.getInt("interval", 8)), 2);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(1);
        int padding = (int) (20 * getResources().getDisplayMetrics().density);
        column.setPadding(padding, 0, padding, 0);
        column.addView(urlField);
        column.addView(intervalField);
        secondaryDialog = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle(R.string.main_slideshow).setView(column).setPositiveButton(android.R.string.ok, new MultiDialogClickListener(urlField, this, intervalField, retry)).setNegativeButton(android.R.string.cancel, null).setOnDismissListener(new DialogDismissListener(1, this)).show();
    }

    /** One QR code per address, each with the address under it. */
    public void showQrCodes(String title, String message, List<String> urls) {
        float density = getResources().getDisplayMetrics().density;
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(1);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = (int) (16 * density);
        column.setPadding(padding, padding, padding, 0);
        TextView text = new TextView(this);
        text.setText(message);
        column.addView(text);
        for (String url : urls) {
            ImageView image = new ImageView(this);
            try {
                image.setImageBitmap(qrBitmap(url, (int) (220 * density)));
            } catch (WriterException e) {
                continue;
            }
            column.addView(image);
            TextView address = new TextView(this);
            address.setText(url);
            address.setTextIsSelectable(true);
            address.setGravity(Gravity.CENTER_HORIZONTAL);
            column.addView(address);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(column);
        primaryDialog = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle(title).setView(scroll).setPositiveButton(android.R.string.ok, null).setOnDismissListener(new DialogDismissListener(0, this)).show();
    }

    /** The text as a QR code, black on white, about size pixels wide. */
    private static Bitmap qrBitmap(String text, int size) throws WriterException {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        int scale = Math.max(1, size / width);
        return Bitmap.createScaledBitmap(bitmap, width * scale, height * scale, false);
    }

    /**
     * The OBD settings in a dialog (ObdActivity's menu opens this screen for them): the panel leaves
     * its section for the dialog and goes back, folded, when the dialog closes.
     */
    private void showObdSettings() {
        ViewGroup container = findViewById(R.id.sections);
        // Already in the dialog.
        if (obdPanel.getParent() != container) {
            return;
        }
        new MainTask(this, 1).run();
        int index = container.indexOfChild(obdPanel);
        container.removeView(obdPanel);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(obdPanel);
        ExpandRunnable expand = new ExpandRunnable(4, obdPanel);
        // The screen's own (light) dialog theme, which the panel's views were made for.
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.obd_settings).setView(scroll).setPositiveButton(android.R.string.ok, null).create();
        dialog.setOnDismissListener(new RestoreMovedViewOnDismiss(this, expand, scroll, obdPanel, container, index));
        dialog.show();
        handler.post(expand);
    }

    public void promptNotificationAccess() {
        String enabled = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
        if (enabled != null && enabled.contains(getPackageName())) {
            return;
        }
        new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle(R.string.main_notif_access_title).setMessage(R.string.main_notif_access_msg).setPositiveButton(R.string.disclose_continue, new MainDialogClickListener(this, 5)).setNegativeButton(R.string.not_now, null).show();
    }

    // ---- permissions ----

    /** Shows a button for each permission still missing. */
    public void checkPermissions() {
        refreshPermissionButtons();
    }

    public void refreshPermissionButtons() {
        boolean any = false;
        for (Map.Entry<String, View> entry : permissionButtons.entrySet()) {
            String permission = entry.getKey();
            boolean missing;
            if (permission.equals("detect")) {
                missing = !AppUtils.findMissingLocationPermissions(this).isEmpty();
            } else if (permission.equals("listener")) {
                String enabled = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
                missing = enabled == null || !enabled.contains(getPackageName());
            } else if (permission.equals("android.permission.POST_NOTIFICATIONS") && Build.VERSION.SDK_INT < 33) {
                missing = false;
            } else {
                missing = checkSelfPermission(permission) != 0;
            }
            entry.getValue().setVisibility(missing ? View.VISIBLE : View.GONE);
            any |= missing;
        }
        permissionsDone.setVisibility(any ? View.GONE : View.VISIBLE);
    }

    /** Background location for recording drives while the app is closed. */
    public void requestLocationPermission() {
        AppUtils.requestLocationPermissions(this, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == 0;
        }
        switch (requestCode) {
            case 21:
                // The microphone for the phone's sound in the car.
                if (granted) {
                    startAudioCapture();
                } else {
                    refreshCarLinkSwitch();
                }
                break;
            case 24:
                // Location for recording a drive: the record button runs again, unless the
                // location setting is still off, where it would only ask again at once.
                if (granted && AsyncScheduler.isLocationEnabled(this)) {
                    recordButton.performClick();
                }
                break;
            case 42:
                // The first start's permissions; notification access is asked next.
                promptNotificationAccess();
                break;
            case OBD_PICKER:
                // The picker opens again, now with what the permissions allow.
                showStartupDialog();
                break;
            default:
                break;
        }
        refreshPermissionButtons();
    }

    // ---- mirroring and the phone's sound in the car ----

    public void startMirror() {
        requestProjection(MIRROR_CONSENT);
    }

    public void startAudioCapture() {
        if (checkSelfPermission("android.permission.RECORD_AUDIO") != 0) {
            new MainActionTask(this, 2).invoke();
            return;
        }
        if (Build.VERSION.SDK_INT < 29) {
            refreshCarLinkSwitch();
            return;
        }
        requestProjection(AUDIO_CONSENT);
    }

    /** A projection the service holds is used again; otherwise the user's consent is asked. */
    private void requestProjection(int requestCode) {
        if (carLinkService != null && carLinkService.mediaProjection != null) {
            startService(new Intent(this, CarLinkService.class).setAction(CarLinkService.ACTION_PROJECTION).putExtra("audio", requestCode == AUDIO_CONSENT));
            handler.postDelayed(new MainTask(this, 10), 300L);
            return;
        }
        try {
            startActivityForResult(getSystemService(MediaProjectionManager.class).createScreenCaptureIntent(), requestCode);
        } catch (RuntimeException e) {
            showToast(getString(R.string.mirror_grant_on_phone));
            refreshCarLinkSwitch();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != MIRROR_CONSENT && requestCode != AUDIO_CONSENT) {
            return;
        }
        if (resultCode == RESULT_OK && data != null) {
            startService(new Intent(this, CarLinkService.class).setAction(CarLinkService.ACTION_PROJECTION).putExtra("resultCode", resultCode).putExtra("data", data).putExtra("audio", requestCode == AUDIO_CONSENT));
        }
        handler.postDelayed(new MainTask(this, 10), 300L);
    }

    // ---- the sections ----

    private void buildSections(LinearLayout sections, SharedPreferences session) {
        ArrayList<View> menu = section(sections, R.string.main_section_menu);
        menu.add(button(sections, R.string.main_nav, new MenuClickListener(this, 23)));
        menu.add(button(sections, R.string.main_music, new MenuClickListener(this, 13)));
        menu.add(button(sections, R.string.main_trips, new MainClickListener(this, 11)));
        menu.add(button(sections, R.string.main_phone_dash, new MenuClickListener(this, 19)));
        menu.add(button(sections, R.string.main_slides, new MenuClickListener(this, 2)));
        menu.add(button(sections, R.string.main_obd_screen, new MenuClickListener(this, 21)));
        menu.add(button(sections, R.string.main_car_log, new MenuClickListener(this, 26)));
        menu.add(button(sections, R.string.main_mirror, new MenuClickListener(this, 20)));
        menu.add(button(sections, R.string.menu_settings, new MainClickListener(this, 3)));
        menu.add(button(sections, R.string.web_dash_title, new MenuClickListener(this, 5)));
        menu.add(button(sections, R.string.online_dash_title, new MenuClickListener(this, 6)));
        menu.add(button(sections, R.string.main_startup, new MenuClickListener(this, 7)));
        recordButton = button(sections, R.string.trip_record_start, new MenuClickListener(this, 22));
        menu.add(recordButton);
        menu.add(button(sections, R.string.main_stop_nav, new MenuClickListener(this, 24)));
        menu.add(button(sections, R.string.main_reroute, new MenuClickListener(this, 25)));

        ArrayList<View> car = section(sections, R.string.main_section_car);
        acceptSwitch = toggle(sections, R.string.main_accept_cars, true, new CheckedChangeListener(2, this));
        car.add(acceptSwitch);
        car.add(toggle(sections, R.string.main_autolink, session.getBoolean("autolink", true), new CheckedChangeListener(3, this)));
        car.add(toggle(sections, R.string.main_light, session.getBoolean("light", false), new CheckedChangeListener(4, this)));
        car.add(button(sections, R.string.main_pin, new MainClickListener(this, 12)));
        heartbeatButton = button(sections, R.string.main_heartbeat, null);
        heartbeatButton.setOnClickListener(new MultiClickListener(session, this, heartbeatButton, 1));
        car.add(heartbeatButton);
        car.add(button(sections, R.string.dash_order_title, new MainClickListener(this, 4)));
        Button slideshow = button(sections, R.string.main_slideshow, null);
        slideshow.setOnClickListener(view -> showSlideshowSettings(null));
        slideshow.setOnLongClickListener(new LongClickListener(this, 0));
        car.add(slideshow);
        // The map style: its button folds the choices below it.
        LinearLayout styles = new LinearLayout(this);
        styles.setOrientation(1);
        mapStyleButton = button(styles, R.string.main_map_style, null);
        mapStyleButton.setOnClickListener(new DialogClickListener2(styles, mapStyleButton, 5));
        for (int i = 0; i < MAP_STYLES.length; i++) {
            button(styles, MAP_STYLE_LABELS[i], new DialogClickListener2(this, MAP_STYLES[i], 4));
        }
        setGroupExpanded(styles, mapStyleButton, false);
        sections.addView(styles);
        car.add(styles);
        engineSoundButton = button(sections, R.string.main_engine_sound_off, new MenuClickListener(this, 15));
        car.add(engineSoundButton);
        engineCarButton = button(sections, R.string.engine_car_title, new MenuClickListener(this, 14));
        car.add(engineCarButton);
        car.add(button(sections, R.string.main_tether, new MenuClickListener(this, 4)));

        ArrayList<View> obdRows = section(sections, R.string.main_section_obd);
        obdPanel = new LinearLayout(this);
        obdPanel.setOrientation(1);
        obdAdapterText = new TextView(this);
        obdPanel.addView(obdAdapterText);
        button(obdPanel, R.string.obd_choose_adapter, new MenuClickListener(this, 10));
        obdLinkButton = button(obdPanel, R.string.main_obd_start, new MenuClickListener(this, 11));
        obdLinkButton.setOnLongClickListener(new LongClickListener(this, 5));
        obdMonitorText = new TextView(this);
        obdPanel.addView(obdMonitorText);
        button(obdPanel, R.string.obd_gauges, new MenuClickListener(this, 9));
        toggle(obdPanel, R.string.main_beep, ObdPrefs.isBeepEnabled(this), new CheckedChangeListener(0, this));
        toggle(obdPanel, R.string.main_steady, ObdPrefs.isSteady(this), new CheckedChangeListener(1, this));
        SharedPreferences obd = getSharedPreferences("obd", 0);
        slider(obdPanel, 0, 100, obd.getInt("visibility", 10));
        slider(obdPanel, 1, 30, ObdPrefs.getMinMileage(this));
        slider(obdPanel, 2, 40, ObdPrefs.getMaxSpeed(this) / 5);
        slider(obdPanel, 3, 50, obd.getInt("size", 70) - 20);
        LinearLayout mileage = new LinearLayout(this);
        Button mileageOk = button(mileage, R.string.main_mileage_ok, null);
        Button mileageBad = button(mileage, R.string.main_mileage_bad, null);
        mileageOk.setOnClickListener(new ThresholdClickListener(this, mileageOk, mileageBad, 0));
        mileageBad.setOnClickListener(new ThresholdClickListener(this, mileageOk, mileageBad, 1));
        bindBackgroundColors(this, mileageOk, mileageBad);
        obdPanel.addView(mileage);
        LinearLayout speed = new LinearLayout(this);
        Button speedOk = button(speed, R.string.main_speed_ok, null);
        Button speedBad = button(speed, R.string.main_speed_bad, null);
        speedOk.setOnClickListener(new ThresholdClickListener(this, speedOk, speedBad, 2));
        speedBad.setOnClickListener(new ThresholdClickListener(this, speedOk, speedBad, 3));
        bindForegroundColors(this, speedOk, speedBad);
        obdPanel.addView(speed);
        bindPresetButton(this, button(obdPanel, R.string.dial_style_title, null));
        sections.addView(obdPanel);
        obdRows.add(obdPanel);

        // The permission buttons sit in one panel, so showing a missing one does not unfold the section.
        LinearLayout permissionPanel = new LinearLayout(this);
        permissionPanel.setOrientation(1);
        permissionButtons.put(MusicLibrary.INSTANCE.getPermission(), button(permissionPanel, R.string.main_perm_audio, new MainClickListener(this, 7)));
        permissionButtons.put("android.permission.ACCESS_FINE_LOCATION", button(permissionPanel, R.string.main_perm_location, new MainClickListener(this, 8)));
        permissionButtons.put("android.permission.POST_NOTIFICATIONS", button(permissionPanel, R.string.main_perm_notify, new MainClickListener(this, 9)));
        permissionButtons.put("android.permission.READ_PHONE_STATE", button(permissionPanel, R.string.main_perm_phone, new MenuClickListener(this, 1)));
        permissionButtons.put("detect", button(permissionPanel, R.string.main_perm_detect, new MainClickListener(this, 5)));
        permissionButtons.put("listener", button(permissionPanel, R.string.main_perm_listener, new MenuClickListener(this, 0)));
        permissionsDone = new TextView(this);
        permissionsDone.setText(R.string.main_perm_done);
        permissionPanel.addView(permissionsDone);
        section(sections, R.string.main_section_permissions).add(permissionPanel);
        sections.addView(permissionPanel);
    }

    /** Adds a section header; a tap on it folds or unfolds the rows put in the returned list. */
    private ArrayList<View> section(LinearLayout sections, int title) {
        TextView header = new TextView(this);
        header.setText(title);
        header.setTextSize(18.0f);
        header.setTypeface(Typeface.DEFAULT_BOLD);
        header.setTextColor(getColor(R.color.text));
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        header.setPadding(0, padding, 0, padding / 2);
        header.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_close, 0);
        ArrayList<View> rows = new ArrayList<>();
        header.setOnClickListener(new DialogClickListener2(rows, header, 2));
        sections.addView(header);
        sectionGroups.add(new Pair<>(header, rows));
        return rows;
    }

    private Button button(LinearLayout parent, int text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setOnClickListener(listener);
        parent.addView(button);
        return button;
    }

    private Switch toggle(LinearLayout parent, int text, boolean checked, CheckedChangeListener listener) {
        Switch toggle = new Switch(this);
        toggle.setText(text);
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        toggle.setPadding(0, padding, 0, padding);
        toggle.setChecked(checked);
        toggle.setOnCheckedChangeListener(listener);
        parent.addView(toggle);
        return toggle;
    }

    /** A label and a bar for one of SeekBarHandler's four OBD settings; the label shows the value. */
    private void slider(LinearLayout parent, int mode, int max, int progress) {
        TextView label = new TextView(this);
        parent.addView(label);
        SeekBar bar = new SeekBar(this);
        bar.setMax(max);
        SeekBarHandler listener = new SeekBarHandler(label, this, mode);
        bar.setOnSeekBarChangeListener(listener);
        bar.setProgress(Math.max(0, Math.min(max, progress)));
        listener.onProgressChanged(bar, bar.getProgress(), false);
        parent.addView(bar);
    }

    // ---- helpers the app/ui handlers call ----

    /** 75000 ms gives "1:15"; an hour or more gives "1:02:03". */
    public static String formatDuration(int ms) {
        int seconds = Math.max(0, ms) / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    public static EditText createField(MainActivity activity, int hint, String text, int inputType) {
        EditText field = new EditText(activity);
        field.setHint(hint);
        field.setText(text);
        field.setInputType(inputType);
        field.setSingleLine();
        return field;
    }

    /** The palette colour after this one; a colour not in the palette starts it again. */
    public static int nextPaletteColor(int colour) {
        for (int i = 0; i < PALETTE.length; i++) {
            if (PALETTE[i] == colour) {
                return PALETTE[(i + 1) % PALETTE.length];
            }
        }
        return PALETTE[0];
    }

    /** The mileage colours, shown as the buttons' backgrounds. */
    public static void bindBackgroundColors(MainActivity activity, Button ok, Button bad) {
        ok.setBackgroundColor(ObdPrefs.getMileageOkColour(activity));
        bad.setBackgroundColor(ObdPrefs.getMileageBadColour(activity));
    }

    /** The speed colours, shown as the buttons' text colours. */
    public static void bindForegroundColors(MainActivity activity, Button ok, Button bad) {
        ok.setTextColor(ObdPrefs.getSpeedOkColour(activity));
        bad.setTextColor(ObdPrefs.getSpeedBadColour(activity));
    }

    /** The dial style button: its label names the saved style, a click offers the styles. */
    public static void bindPresetButton(MainActivity activity, Button button) {
        String style = ObdPrefs.getDialStyle(activity);
        String label = style;
        for (Object option : GaugeView.STYLES) {
            if (((Pair) option).getFirst().equals(style)) {
                label = (String) ((Pair) option).getSecond();
            }
        }
        button.setText(activity.getString(R.string.main_dial_style, label));
        button.setOnClickListener(new DialogClickListener2(activity, button, 3));
    }

    /** Shows or hides a group's rows (all children after its header) and turns the header's arrow. */
    public static void setGroupExpanded(ViewGroup group, TextView header, boolean expanded) {
        for (int i = 1; i < group.getChildCount(); i++) {
            group.getChildAt(i).setVisibility(expanded ? View.VISIBLE : View.GONE);
        }
        header.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, expanded ? R.drawable.ic_close : R.drawable.ic_expand, 0);
    }

    public static void updateHeartbeatText(Button button, MainActivity activity, int misses) {
        button.setText(activity.getString(R.string.main_heartbeat, misses));
    }

    /** One row of the layout popup: its label and icon in a round badge; a tap runs action and closes the popup. */
    public static void addControlRow(MainActivity activity, float density, LinearLayout menu, String label, int icon, boolean selected, int colour, Function0 action) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        int padding = (int) (6 * density);
        row.setPadding(padding, padding, 0, 0);
        TextView text = new TextView(activity);
        text.setText(label);
        text.setTextColor(-1);
        text.setTextSize(16.0f);
        text.setTypeface(selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        text.setPadding(0, 0, (int) (10 * density), 0);
        row.addView(text);
        ImageView badge = new ImageView(activity);
        badge.setImageResource(icon);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(colour);
        badge.setBackground(circle);
        int inset = (int) (8 * density);
        badge.setPadding(inset, inset, inset, inset);
        int size = (int) (44 * density);
        row.addView(badge, new LinearLayout.LayoutParams(size, size));
        row.setOnClickListener(new DialogClickListener2(action, activity));
        menu.addView(row);
    }
}
