/*
 * Exercises the OBD dashboard activity under Robolectric against three kinds of link: an ELM327
 * emulator reached over TCP, the built-in "sim" target, and a Bluetooth socket whose streams are
 * bridged to an ELM327 interpreter. setUp starts the emulator and saves its target and label in
 * the "obd" preferences. It then creates CarLinkService and registers its binder with the shadow
 * application, so activities that bind to the service get this instance and session() sees the
 * same CarSession they use. The poller's thread works against real time, so tick advances the main
 * looper and sleeps in step, and until keeps ticking until a condition holds or a limit passes.
 * Recursive view-tree helpers find views by text, content description, seek bar, list or dashboard
 * click action.
 */
package com.obtevan.myandroidauto.obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.carlink.media.CarSession;
import app.obd.ObdPoller;
import app.ui.DashClickListener;
import app.ui.PhoneDashAction;

import com.obtevan.myandroidauto.MainActivity;
import com.obtevan.myandroidauto.PhoneDashActivity;
import com.obtevan.myandroidauto.R;
import com.obtevan.myandroidauto.carlink.CarLinkService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.obd.Elm327;
import standin.obd.Elm327StandIn;

/** The OBD dashboard screen, run against the ELM327 stand-in over TCP and against the code's own simulator. */
@RunWith(RobolectricTestRunner.class)
public class ObdActivityTest {
    private Application app;
    /**
     * Emulated ELM327 adapter backed by a car model; its target() is what setUp saves, and tests
     * steer the car through car().
     */
    private Elm327StandIn elm;
    private ServiceController<CarLinkService> service;
    /**
     * The "obd" preferences, written before a screen opens to choose target and gauges, and read
     * back after UI actions to check what was saved.
     */
    private SharedPreferences obd;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        elm = Elm327StandIn.start(0);
        obd = app.getSharedPreferences("obd", 0);
        obd.edit().putString("target", elm.target()).putString("label", "Wi-Fi stand-in").apply();
        service = Robolectric.buildService(CarLinkService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CarLinkService.class),
                service.get().onBind(new Intent(app, CarLinkService.class)));
    }

    /**
     * The session's poller is stopped first, while the service that holds the session still
     * exists; then the emulator is closed and the service destroyed.
     */
    @After
    public void tearDown() {
        ObdPoller poller = session().obdPoller;
        poller.stop();
        elm.close();
        service.destroy();
    }

    private CarSession session() { return service.get().carSession; }

    /**
     * setup() takes the activity through create, start and resume; the extra 100 ms lets its
     * service binding and first updates run before a test looks at it.
     */
    private ObdActivity open() {
        ObdActivity a = Robolectric.buildActivity(ObdActivity.class).setup().get();
        tick(100);
        return a;
    }

    /** Lets the main looper and the fake clock run along real time (the poller's thread reads that clock). */
    private static void tick(long ms) {
        // Works in 50 ms slices: 100 ms becomes two looper advances of 50 ms, each followed by a
        // 50 ms real sleep; any value from 1 to 50 still runs one slice.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /**
     * Checks the condition before each 100 ms tick, so a 20000 ms limit allows up to 200 ticks;
     * the final assert fails the test with the given description if the condition still does not
     * hold.
     */
    private static void until(String what, long ms, BooleanSupplier done) {
        for (long t = 0; t < ms && !done.getAsBoolean(); t += 100) tick(100);
        assertTrue("timed out waiting for " + what, done.getAsBoolean());
    }

    /**
     * Collects text depth-first from visible views only; a hidden or gone group hides its whole
     * subtree, which lets a test assert that a tile is not shown.
     */
    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /**
     * Returns the first TextView, depth-first, whose text matches exactly, or null, so a label
     * that is not found surfaces as a NullPointerException at the click.
     */
    private static View withText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View hit = withText(((ViewGroup) v).getChildAt(i), text);
            if (hit != null) return hit;
        }
        return null;
    }

    /**
     * Collects seek bars in depth-first tree order whatever their visibility; the settings test
     * picks one by its position in this order.
     */
    private static List<SeekBar> seekBars(View v) {
        List<SeekBar> out = new ArrayList<>();
        if (v instanceof SeekBar) out.add((SeekBar) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(seekBars(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /**
     * Drains the shadow's queue of started activities, keeping the class names of explicit intents
     * and skipping those without a component; the queue is empty afterwards.
     */
    private static List<String> started(Activity from) {
        List<String> out = new ArrayList<>();
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) if (i.getComponent() != null) out.add(i.getComponent().getClassName());
        return out;
    }

    /**
     * String.valueOf turns a missing content description into "null", so such views never match a
     * real description and the search goes on into children.
     */
    private static View described(View v, String description) {
        if (description.equals(String.valueOf(v.getContentDescription()))) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View hit = described(((ViewGroup) v).getChildAt(i), description);
            if (hit != null) return hit;
        }
        return null;
    }

    /**
     * Matches a view whose click listener is a DashClickListener targeting a PhoneDashAction with
     * the given mode; the first test passes 9 and expects the click to launch ObdActivity.
     */
    private static View clickedWith(View v, int dashAction) {
        if (v.hasOnClickListeners() && shadowOf(v).getOnClickListener() instanceof DashClickListener
                && ((DashClickListener) shadowOf(v).getOnClickListener()).target instanceof PhoneDashAction
                && ((PhoneDashAction) ((DashClickListener) shadowOf(v).getOnClickListener()).target).mode == dashAction) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View hit = clickedWith(((ViewGroup) v).getChildAt(i), dashAction);
            if (hit != null) return hit;
        }
        return null;
    }

    // The screen opens from the phone dashboard's OBD card; its status pill starts and stops the link.
    @Test
    public void opensFromTheDashboardCardAndThePillStartsAndStopsTheLink() {
        // Opening the screen alone leaves the poller inactive; only the pill click starts it.
        ObdActivity a = open();
        ObdPoller poller = session().obdPoller;
        assertFalse(poller.isActive());
        a.status.performClick();
        // Once connected, the pill shows a filled circle followed by the label saved in setUp.
        until("the link to come up", 20000, () -> a.status.getText().toString().equals("\u25cf Wi-Fi stand-in"));
        assertTrue(poller.isActive());
        // The second click stops the poller at once, since isActive is checked without any tick in
        // between.
        a.status.performClick();
        assertFalse(poller.isActive());
        assertEquals(a.getString(2131362160), a.status.getText().toString());   // "Off"

        PhoneDashActivity dash = Robolectric.buildActivity(PhoneDashActivity.class).setup().get();
        clickedWith(dash.getWindow().getDecorView(), 9).performClick();
        assertEquals(ObdActivity.class.getName(), shadowOf(dash).getNextStartedActivity().getComponent().getClassName());
        // The main screen's OBD entry is found by its label text, and started() drains every
        // launch to look for ObdActivity among them.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        withText(main.getWindow().getDecorView(), main.getString(R.string.main_obd_screen)).performClick();
        assertTrue(started(main).contains(ObdActivity.class.getName()));
        assertTrue(poller.isActive());   // with an adapter saved, the main screen's entry also starts the link
    }

    // On the TCP stand-in: set up, supported PIDs read, polled; the tiles show decoded values and the battery.
    @Test
    public void readsTheStandInAdapterIntoTheTiles() {
        // monitor is a comma-separated list of codes, and latestData is keyed by the same codes,
        // including ATRV for the battery.
        obd.edit().putString("monitor", "0D,0C,05,ATRV").apply();
        elm.car().drive(30);   // cruising at about 50 km/h, engine warm
        ObdActivity a = open();
        session().obdPoller.start();
        // Both keys are awaited because each reading lands separately; the later tick(300) gives
        // the main looper time to put the readings into the grid.
        until("battery and rpm readings", 20000, () -> session().obdPoller.latestData.containsKey("ATRV")
                && session().obdPoller.latestData.containsKey("0C"));
        tick(300);
        double volts = session().obdPoller.latestData.get("ATRV");
        // Voltage must fall strictly between 13.5 and 14.5 V.
        assertTrue(volts > 13.5 && volts < 14.5);
        // The polled speed must match the car model's speed within 8 km/h.
        assertEquals(elm.car().speedKmh(), session().obdPoller.latestData.get("0D"), 8);
        List<String> shown = texts(a.grid);
        assertTrue(shown.toString(), shown.contains("BATTERY") && shown.contains("SPEED") && shown.contains("RPM"));
        // The battery tile is expected to show one decimal place formatted with Locale.US, so
        // 14.12 V appears as "14.1".
        assertTrue(shown.toString(), shown.contains(String.format(java.util.Locale.US, "%.1f", volts)));
    }

    // On the code's simulator, the "sim" target reads the same way.
    @Test
    public void readsTheBuiltInSimulator() {
        // The target "sim" selects the built-in simulator rather than a network or Bluetooth
        // address.
        obd.edit().putString("target", "sim").putString("label", "Simulator").putString("monitor", "0C,ATRV").apply();
        ObdActivity a = open();
        session().obdPoller.start();
        until("simulated readings", 20000, () -> session().obdPoller.latestData.containsKey("ATRV"));
        assertTrue(session().obdPoller.latestData.get("0C") >= 780);
        // The pill text is set on the main looper after the poller's state changes, so it gets its
        // own wait.
        until("the pill to show the simulator", 5000, () -> a.status.getText().toString().equals("\u25cf Simulator"));
    }

    // An adapter whose car never answers 0100 shows "waiting for the car", until the ignition goes on.
    @Test
    public void aSilentCarShowsWaitingUntilTheIgnitionIsOn() {
        elm.car().setIgnition(false);
        ObdActivity a = open();
        session().obdPoller.start();
        // startsWith is used because the waiting state's text may carry more after this prefix.
        until("the waiting state", 20000, () -> session().obdPoller.getStateText().startsWith("connected, waiting for the car"));
        until("the pill", 3000, () -> a.status.getText().toString().equals(a.getString(2131362161)));
        elm.car().setIgnition(true);
        // Only the ignition changes, so reaching plain "connected" shows that the poller keeps
        // probing while it waits.
        until("the car to be found on the next probe", 20000, () -> session().obdPoller.getStateText().equals("connected"));
    }

    // A dropped link reconnects; while nothing answers the wait doubles.
    @Test
    public void aDroppedLinkRetriesWithItsBackOff() {
        ObdActivity a = open();
        ObdPoller poller = session().obdPoller;
        poller.start();
        until("the link", 20000, () -> poller.latestData.containsKey("0D"));
        // dropLinks breaks the live connection, and the wait below expects the poller to report
        // the drop and then link again, with a link count of 1.
        elm.dropLinks();
        until("the drop to show", 20000, () -> poller.getStateText().startsWith("not connected ("));
        until("the reconnect", 20000, () -> poller.getStateText().equals("connected") && elm.linkCount() == 1);

        poller.stop();
        elm.close();   // now every connect is refused
        // Clearing the log means retries() sees only messages from this second start, so its first
        // two entries are the first two waits.
        ShadowLog.clear();
        poller.start();
        until("two retries", 15000, () -> retries().contains("trying again in 4 s"));
        // The wait doubles from 2 s: the first retry waits 2 s, the second 4 s; the 15 s limit
        // covers both waits and the refused attempts.
        assertEquals(List.of("trying again in 2 s", "trying again in 4 s"), retries().subList(0, 2));
        until("the pill", 2000, () -> a.status.getText().toString().startsWith("Not connected: "));
    }

    /**
     * Reads the ObdPoller tag's log in order, keeping only the retry messages.
     */
    private static List<String> retries() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ObdPoller")) if (item.msg.startsWith("trying again")) out.add(item.msg);
        return out;
    }

    // The adapter picker lists the simulator, Wi-Fi and the paired and found Bluetooth/BLE devices, and saves the choice.
    @Test
    public void theAdapterPickerListsDevicesAndSavesTheChoice() {
        // Scan and connect permissions are granted so the picker can list bonded devices and run
        // discovery.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter bt = app.getSystemService(BluetoothManager.class).getAdapter();
        bt.enable();
        BluetoothDevice paired = bt.getRemoteDevice("00:1D:A5:00:00:01");
        shadowOf(paired).setName("OBDII");
        HashSet<BluetoothDevice> bonded = new HashSet<>();
        bonded.add(paired);
        shadowOf(bt).setBondedDevices(bonded);

        BluetoothDevice le = bt.getRemoteDevice("00:1D:A5:00:00:03");
        shadowOf(le).setName("IOS-Vlink");
        shadowOf(bt.getBluetoothLeScanner()).addScanResult(new ScanResult(le, null, -60, 0L));   // advertising when the scan starts

        ObdActivity a = open();
        // The picker button in the bar is found by its content description.
        described(a.bar, a.getString(2131362157)).performClick();
        tick(100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // This classic device is announced through ACTION_FOUND only after the dialog is open, so
        // its row shows that the list updates while the picker is showing.
        BluetoothDevice classic = bt.getRemoteDevice("00:1D:A5:00:00:02");
        shadowOf(classic).setName("Vgate iCar");
        shadowOf(classic).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, classic));
        tick(100);
        // Paired devices come first, then devices found by the LE scan and by discovery, then the
        // fixed Wi-Fi, Simulator and Off rows; each suffix says how the device was found.
        assertEquals(List.of("OBDII (paired)", "IOS-Vlink (Bluetooth LE)", "Vgate iCar (Bluetooth)", "Wi-Fi adapter", "Simulator", "Off"),
                rows(dialog));

        pick(dialog, "IOS-Vlink (Bluetooth LE)");
        // A BLE choice is saved as "ble:" plus the address, a paired classic one as "bt:" plus the
        // address (see the socket test), and the simulator as "sim".
        assertEquals("ble:00:1D:A5:00:00:03", obd.getString("target", ""));
        assertEquals("IOS-Vlink", obd.getString("label", ""));
        assertFalse(dialog.isShowing());

        described(a.bar, a.getString(2131362157)).performClick();
        tick(100);
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rows(again).contains("\u2713  IOS-Vlink (Bluetooth LE)"));   // the saved choice is ticked
        pick(again, "Simulator");
        assertEquals("sim", obd.getString("target", ""));
        assertEquals("Simulator", obd.getString("label", ""));
        // Picking a new adapter restarts the link on it, so the poller reaches connected on the
        // simulator without a pill click.
        until("the restarted link on the simulator", 20000, () -> session().obdPoller.getStateText().equals("connected"));
    }

    /**
     * Reads row labels from the adapter of the first ListView in the dialog, so rows that are not
     * laid out on screen still count.
     */
    private static List<String> rows(AlertDialog dialog) {
        ListView list = firstList(dialog.getWindow().getDecorView());
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(String.valueOf(list.getAdapter().getItem(i)));
        return rows;
    }

    /**
     * Clicks a row by its label, passing the row index as both position and id.
     */
    private static void pick(AlertDialog dialog, String row) {
        int i = rows(dialog).indexOf(row);
        firstList(dialog.getWindow().getDecorView()).performItemClick(null, i, i);
    }

    // The chosen paired Bluetooth adapter: the link goes over its SPP socket (Robolectric's socket shadow,
    // bridged to the stand-in's ELM327 interpreter).
    @Test
    public void aPairedBluetoothAdapterLinksOverItsSerialSocket() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter bt = app.getSystemService(BluetoothManager.class).getAdapter();
        bt.enable();
        BluetoothDevice dongle = bt.getRemoteDevice("00:1D:A5:00:00:01");
        // The socket is created for the poller's SPP UUID; its shadow's streams are what the
        // bridge below reads and writes.
        BluetoothSocket socket = dongle.createRfcommSocketToServiceRecord(ObdPoller.Companion.getSppUuid());
        // Bytes the app writes to the socket arrive on fromApp, and bytes written to toApp are
        // what the app reads.
        InputStream fromApp = shadowOf(socket).getOutputStreamSink();
        OutputStream toApp = shadowOf(socket).getInputStreamFeeder();
        Elm327 adapter = new Elm327(elm.car());
        // Collects characters up to each carriage return as one command and writes the
        // interpreter's reply back as ASCII; for example the bytes A, T, Z, CR lead to one answer
        // call with "ATZ".
        Thread bridge = new Thread(() -> {
            StringBuilder line = new StringBuilder();
            try {
                // read returns -1 at end of stream, which ends the loop; an IOException also ends
                // the thread without failing the test.
                for (int c; (c = fromApp.read()) >= 0; ) {
                    if (c != '\r') { line.append((char) c); continue; }
                    toApp.write(adapter.answer(line.toString()).getBytes(StandardCharsets.US_ASCII));
                    toApp.flush();
                    line.setLength(0);
                }
            } catch (IOException ignored) {
            }
        });
        // A daemon thread, so its blocked read cannot keep the JVM alive after the test.
        bridge.setDaemon(true);
        bridge.start();

        // "bt:" plus the paired address selects the serial-socket path.
        obd.edit().putString("target", "bt:00:1D:A5:00:00:01").putString("monitor", "0C").apply();
        open();
        session().obdPoller.start();
        until("rpm over Bluetooth", 20000, () -> session().obdPoller.latestData.containsKey("0C"));
        assertTrue(session().obdPoller.latestData.get("0C") >= 700);
    }

    /**
     * Depth-first search for the first ListView, or null when there is none.
     */
    private static ListView firstList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            ListView hit = firstList(((ViewGroup) v).getChildAt(i));
            if (hit != null) return hit;
        }
        return null;
    }

    // The gauge chooser saves the chosen gauges, at most eight, and the grid shows them.
    @Test
    public void theGaugeChooserSavesAndShowsTheChoice() {
        // Starting from speed alone gives a known set for the toggles below.
        obd.edit().putString("monitor", "0D").apply();
        ObdActivity a = open();
        described(a.bar, a.getString(2131362149)).performClick();
        tick(100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) labels.add(String.valueOf(list.getAdapter().getItem(i)));
        // Each item click toggles a row in the multi-choice list; positions come from the label
        // list, so they do not depend on row order.
        list.performItemClick(null, labels.indexOf("Speed (km/h)"), 0);     // off
        list.performItemClick(null, labels.indexOf("Battery (V)"), 0);      // on
        list.performItemClick(null, labels.indexOf("Coolant (°C)"), 0);     // on
        // The positive button saves the checked gauges as a comma-separated list, and the grid is
        // checked straight after.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        tick(100);
        assertEquals("ATRV,05", obd.getString("monitor", ""));
        List<String> shown = texts(a.grid);
        assertTrue(shown.toString(), shown.contains("BATTERY") && shown.contains("COOLANT") && !shown.contains("SPEED"));

        // a ninth gauge is refused and stays unchecked
        obd.edit().putString("monitor", "0C,0D,05,ATRV,KMPL,04,11,0F").apply();
        // Eight gauges are already saved, so checking one more is refused with a toast that names
        // the limit of 8.
        described(a.bar, a.getString(2131362149)).performClick();
        tick(100);
        AlertDialog full = (AlertDialog) ShadowDialog.getLatestDialog();
        full.getListView().performItemClick(null, labels.indexOf("Barometer (kPa)"), 0);
        assertEquals(a.getString(2131362151, 8), ShadowToast.getTextOfLatestToast());
        assertFalse(full.getListView().isItemChecked(labels.indexOf("Barometer (kPa)")));
    }

    // The HUD mirror, the rotation button and the beep when the one shown value passes its limit.
    @Test
    public void hudRotationAndTheLimitBeep() {
        ObdActivity a = open();
        // HUD mode mirrors the grid horizontally (scaleX of -1) and raises the window brightness
        // to full.
        a.hudButton.performClick();
        assertTrue(obd.getBoolean("screenHud", false));
        assertEquals(-1f, a.grid.getScaleX(), 0);
        assertEquals(1f, a.getWindow().getAttributes().screenBrightness, 0);

        // Each click moves rotation one step: the first requests sensor landscape, and after three
        // clicks the saved value is 0 again.
        a.rotationButton.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
        assertEquals(a.getString(2131362154), a.rotationButton.getText().toString());
        a.rotationButton.performClick();
        a.rotationButton.performClick();
        assertEquals(0, obd.getInt("screenRotation", -1));

        // A limit of 30 with the car near 50 km/h puts the only tile over its limit.
        obd.edit().putString("monitor", "0D").putInt("maxSpeed", 30).apply();
        elm.car().drive(30);   // about 50 km/h
        session().obdPoller.start();
        // lastBeepTime becoming positive shows that the beep fired; the first value view's text
        // colour is then checked.
        until("the speed tile over its limit", 20000, () -> a.lastBeepTime > 0);
        assertEquals(-44462, a.valueViews.get(0).getCurrentTextColor());
    }

    // The OBD settings opened from the main screen (the obdSettings extra) save their values.
    @Test
    public void theObdSettingsFromTheMainScreenSaveTheirValues() {
        // With the obdSettings extra, MainActivity shows its OBD settings in a dialog, which is
        // read below as the latest dialog.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("obdSettings", true)).setup().get();
        tick(100);
        View panel = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Tapping the beep row turns the beep preference off.
        withText(panel, main.getString(R.string.main_beep)).performClick();
        assertFalse(obd.getBoolean("beep", true));
        // The third seek bar in tree order is the speed limit; the listener is called directly
        // with progress 12, which is saved as 60.
        SeekBar maxSpeed = seekBars(panel).get(2);
        shadowOf(maxSpeed).getOnSeekBarChangeListener().onProgressChanged(maxSpeed, 12, true);   // dragged by the user
        assertEquals(60, obd.getInt("maxSpeed", 0));
        assertTrue(texts(panel).contains(main.getString(2131362064, 60)));
        // Confirming the mileage colour stores a colourOk value.
        withText(panel, main.getString(R.string.main_mileage_ok)).performClick();
        assertTrue(obd.contains("colourOk") && obd.getInt("colourOk", 0) != -16718432);
    }
}
