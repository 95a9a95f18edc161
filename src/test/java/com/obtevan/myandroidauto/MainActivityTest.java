/*
 * The launcher screen's jobs, worked as a user would through the screen's views (the app/ui handlers
 * they are wired to), with the car link service running and bound as on a phone.
 */
package com.obtevan.myandroidauto;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.carlink.media.CarSession;
import app.carlink.media.MediaItem;
import app.media.AsyncScheduler;
import app.ui.Idle;

import com.obtevan.myandroidauto.account.Account;
import com.obtevan.myandroidauto.account.AccountTesting;
import com.obtevan.myandroidauto.account.LoginActivity;
import com.obtevan.myandroidauto.carlink.CarLinkService;
import com.obtevan.myandroidauto.obd.ObdActivity;
import com.obtevan.myandroidauto.trips.DriveRecorder;
import com.obtevan.myandroidauto.trips.TripsActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test opens MainActivity with open(), works it by tapping the shown text through tap() and
 * find(), and then checks the shared CarSession, the SharedPreferences, the started intents and
 * the toasts. startLink starts CarLinkService and registers its binder, so the activity's binding
 * reaches the same session these tests read.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    /**
     * link owns the running service, and session is that service's carSession. Assertions
     * therefore see the same object that the activity's controls change.
     */
    private ServiceController<CarLinkService> link;
    private CarSession session;
    /**
     * Every call to open() reassigns main, and screen() and started() always read from the latest
     * one.
     */
    private MainActivity main;

    @Before
    public void startLink() {
        app = RuntimeEnvironment.getApplication();
        // The first open's sign-in offer and permission prompt are tried on their own below.
        app.getSharedPreferences("account", 0).edit().putBoolean("offered", true).commit();
        // With permissionsAsked set to true, the first-open permission prompt stays away.
        // permissionsAndExtras resets it to false so that it can test the prompt.
        app.getSharedPreferences("device", 0).edit().putBoolean("permissionsAsked", true).commit();
        // manualDrive is static, so it is reset here before each test; otherwise a value set in
        // one test would carry into the next.
        DriveRecorder.manualDrive = false;
        // Runs onStartCommand with flags 0 and start id 1 after create, so the service is in its
        // started state before any activity binds.
        link = Robolectric.buildService(CarLinkService.class).create().startCommand(0, 1);
        session = link.get().carSession;
        // Robolectric answers any bindService for this ComponentName with the service's binder.
        // The activity's connection then receives the very service whose session the tests assert
        // on.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CarLinkService.class), link.get().onBind(null));
    }

    @After
    public void endLink() {
        // The service is destroyed only while the static instance is still set; when instance is
        // null it is left as it is.
        if (CarLinkService.instance != null) {
            link.destroy();
        }
    }

    private MainActivity open(Intent intent) {
        // setup() runs the activity through create, start and resume, and idle() then runs the
        // posted main-looper work, so views reflect it before any assertion.
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return main;
    }

    private static void idle() {
        // Runs every task already due on the main looper; posted handlers, dialog shows and
        // listeners run only when this is called.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pre-order walk: v is added first, then each child in index order, recursively. out is both
     * filled and returned, so a caller can loop over it directly.
     */
    private static List<View> views(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    private View screen() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Uses the latest dialog's window only while that dialog is showing. After a dismissal,
        // find() and fields() fall back to the activity's own views.
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : main.getWindow().getDecorView();
    }

    /** The shown view that reads text (or is described so). */
    private View find(String text) {
        // The match is exact (contentEquals), against either the TextView text or the content
        // description, and only on views for which isShown is true. Views in collapsed sections
        // never match, and the first match in walk order wins.
        for (View v : views(screen(), new ArrayList<>())) {
            if (v.isShown() && (v instanceof TextView && text.contentEquals(((TextView) v).getText()) || text.contentEquals(String.valueOf(v.getContentDescription())))) return v;
        }
        // A missing label fails the test and names the text that was sought.
        throw new AssertionError("nothing shows " + text);
    }

    private void tap(String text) {
        find(text).performClick();
        // Idling after the click lets posted handlers and dialogs finish before the next step
        // looks at the screen.
        idle();
    }

    private List<EditText> fields() {
        List<EditText> out = new ArrayList<>();
        // Fields come back in walk order, and tests index them by position (get(0), get(1)), so
        // the order of fields in a dialog's layout matters.
        for (View v : views(screen(), new ArrayList<>())) if (v instanceof EditText) out.add((EditText) v);
        return out;
    }

    private void ok() {
        // Presses the positive button of the most recent AlertDialog, whether or not that dialog
        // is still showing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private String started() {
        // getNextStartedActivity consumes the intent it returns. Each call therefore gives the
        // next activity started since the last check, or null when none remain.
        Intent next = shadowOf(main).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /** The next service start with this action, skipping the others. */
    private Intent startedService(String action) {
        // Intents that don't match are consumed and lost while draining. A later call sees only
        // services started after the one returned.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            if (action.equals(i.getAction())) return i;
        }
        return null;
    }

    private String text(int res, Object... args) {
        // Formats a string resource with arguments, which gives the same labels the screen shows.
        return app.getString(res, args);
    }

    // ---- the app starts on MainActivity with its status, PIN, car link, layouts and volume ----

    @Test
    public void appStartsOnTheMainScreen() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The launcher intent is limited to the app's package, and its first resolved activity
        // must be MainActivity.
        assertEquals(MainActivity.class.getName(), app.getPackageManager().queryIntentActivities(launcher, 0).get(0).activityInfo.name);
        // The PIN is saved before the screen opens, so the header shows it at first display.
        app.getSharedPreferences("carsession", 0).edit().putString("pin", "2468").commit();
        open(new Intent());
        // 8765 is the format argument of the waiting status; the same port appears in the web dash
        // URL checked in menuEntriesReachTheirTargets.
        assertEquals(text(R.string.main_status_waiting, 8765), ((TextView) main.findViewById(R.id.status)).getText().toString());
        assertEquals(text(R.string.header_pin, "2468"), ((TextView) find("PIN 2468")).getText().toString());
        // With the service started in startLink, the car link button shows the stop label.
        assertEquals(text(R.string.carlink_stop), ((Button) main.carLink).getText().toString());
        // Ten layout buttons are expected, and the clock layout's label must be among the shown
        // views.
        assertEquals(10, main.layoutButtons.size());
        find(text(R.string.layout_clock));
        // The volume row starts hidden, and tapping the volume entry shows it.
        assertEquals(View.GONE, main.volumeRow.getVisibility());
        tap(text(R.string.main_volume));
        assertEquals(View.VISIBLE, main.volumeRow.getVisibility());
        // session.link names the connected car. Calling onConnected directly makes the status line
        // show that name without waiting for a callback.
        session.link("Head unit");
        main.onConnected();
        assertEquals(text(R.string.main_status_connected, "Head unit"), ((TextView) main.findViewById(R.id.status)).getText().toString());
    }

    // ---- the menu reaches every screen and dialog ----

    @Test
    public void menuEntriesReachTheirTargets() {
        open(new Intent());
        // Opens the menu section first, because find() ignores views that are not shown.
        tap(text(R.string.main_section_menu));
        // Each pair holds a menu label and the activity class its tap must start. started()
        // consumes each intent, so every iteration sees only its own start.
        Object[][] targets = {
                {R.string.main_nav, NavActivity.class}, {R.string.main_music, MusicActivity.class}, {R.string.main_trips, TripsActivity.class},
                {R.string.main_phone_dash, PhoneDashActivity.class}, {R.string.main_slides, SlidesActivity.class},
                {R.string.main_obd_screen, ObdActivity.class}, {R.string.main_car_log, CarLogActivity.class}};
        for (Object[] t : targets) {
            tap(text((Integer) t[0]));
            assertEquals(((Class<?>) t[1]).getName(), started());
        }
        tap(text(R.string.account_log_in));
        assertEquals(LoginActivity.class.getName(), started());
        // The layout popup: each row clicks its layout button (clock, compass, photos open their screens).
        for (String[] row : new String[][]{{"layout_clock", ClockActivity.class.getName()}, {"layout_compass", CompassActivity.class.getName()}, {"layout_photos", PhotosActivity.class.getName()}}) {
            // The popup is reopened for every row because a row click closes it, as
            // assertNull(main.popup) checks.
            main.findViewById(R.id.expandMenu).performClick();
            List<View> rows = views(main.popup.getContentView(), new ArrayList<>());
            // Each row is named by its string resource name, so the resource id is looked up at
            // run time from that name.
            String label = text(app.getResources().getIdentifier(row[0], "string", app.getPackageName()));
            // The label's TextView sits inside the clickable row, so the click goes to its parent
            // view.
            for (View v : rows) if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) ((View) v.getParent()).performClick();
            idle();
            assertNull(main.popup);
            assertEquals(row[1], started());
        }
        tap(text(R.string.menu_settings));
        assertEquals(text(R.string.menu_settings), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // The web dash dialog must show an ImageView holding a bitmap and a URL of the form http,
        // numeric host, port 8765, /dash. Both flags are ORed over every view, so any single
        // matching view sets each one.
        tap(text(R.string.web_dash_title));
        boolean codeShown = false;
        boolean urlShown = false;
        for (View v : views(screen(), new ArrayList<>())) {
            codeShown |= v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable;
            urlShown |= v instanceof TextView && ((TextView) v).getText().toString().matches("http://[0-9.]+:8765/dash");
        }
        assertTrue(codeShown && urlShown);
        // primaryDialog holds the open dialog. Only after dismiss and an idle, once the dismiss
        // handling has run, is it null again.
        assertNotNull(main.primaryDialog);
        main.primaryDialog.dismiss();
        idle();
        assertNull(main.primaryDialog);
        tap(text(R.string.main_startup));
        // The startup entry asks for permissions with request code 44.
        assertEquals(44, shadowOf(main).getLastRequestedPermission().requestCode);
    }

    // ---- the settings dialog saves and acts ----

    @Test
    public void settingsDialogSwitchesSaveAndAct() {
        open(new Intent());
        tap(text(R.string.main_section_menu));
        tap(text(R.string.menu_settings));
        // Switches are found by their English labels, so these lines depend on the default
        // locale's strings.
        find("Even volume").performClick();
        find("Resume playback on start").performClick();
        // Even volume changes the live session and its prefs at once; resume is stored in the
        // carsession preferences file.
        assertTrue(session.evenMode);
        assertTrue(session.prefs.getBoolean("even", false));
        assertTrue(app.getSharedPreferences("carsession", 0).getBoolean("resume", false));
        // The phone's sound in the car: the microphone first, then the screen-capture consent.
        find("Play phone audio in the car").performClick();
        // The microphone is requested with request code 21.
        assertEquals(21, shadowOf(main).getLastRequestedPermission().requestCode);
        // The grant is recorded before the result callback, so a permission check and the result
        // array agree; 0 in that array is PERMISSION_GRANTED.
        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO");
        main.onRequestPermissionsResult(21, new String[]{"android.permission.RECORD_AUDIO"}, new int[]{0});
        // After the grant, the consent screen is started for result with code 6. Returning
        // RESULT_OK with data makes the activity start the service with ACTION_PROJECTION.
        ShadowActivity.IntentForResult consent = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(6, consent.requestCode);
        shadowOf(main).receiveResult(consent.intent, MainActivity.RESULT_OK, new Intent("consent"));
        Intent projection = startedService(CarLinkService.ACTION_PROJECTION);
        // audio true marks this projection as phone audio. The startMirror path in
        // permissionsAndExtras sends audio false instead.
        assertTrue(projection.getBooleanExtra("audio", false));
        assertNotNull(projection.getParcelableExtra("data"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        idle();
        // Dismissing the settings dialog clears carLinkSwitch, so no reference to its switch
        // outlives the dialog.
        assertNull(main.carLinkSwitch);
        // The car settings' switches.
        tap(text(R.string.main_section_car));
        tap(text(R.string.main_accept_cars));
        // One tap on accept cars turns acceptance off, which clears session.active.
        assertFalse(session.active);
        tap(text(R.string.main_autolink));
        // autolink is read with a default of true, so false proves that a false value was actually
        // written.
        assertFalse(app.getSharedPreferences("carsession", 0).getBoolean("autolink", true));
    }

    // ---- PIN, card order, layouts, heartbeat, slideshow, OBD colours and limits, engine car ----

    @Test
    public void settingsSaveAndShowTheirNewValues() {
        open(new Intent());
        tap(text(R.string.main_section_car));
        tap(text(R.string.main_pin));
        // A two-digit PIN is refused with the too-short toast and is not saved.
        fields().get(0).setText("12");
        ok();
        assertEquals(text(R.string.pin_too_short), ShadowToast.getTextOfLatestToast());
        tap(text(R.string.main_pin));
        // Spaces around the entry are trimmed, so " 4321 " is saved as 4321 and the header shows
        // it.
        fields().get(0).setText(" 4321 ");
        ok();
        assertEquals("4321", session.getPin());
        assertEquals(text(R.string.header_pin, "4321"), ((TextView) main.findViewById(R.id.pin)).getText().toString());

        tap(text(R.string.dash_order_title));
        // loadTiles reads the saved card order. The first move-down button swaps the first two
        // cards, which is checked by comparing the lists before and after.
        List<String> before = AsyncScheduler.loadTiles(main);
        find(text(R.string.move_down)).performClick();
        List<String> after = AsyncScheduler.loadTiles(main);
        assertEquals(Arrays.asList(before.get(1), before.get(0)), after.subList(0, 2));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // Choosing the map layout sets session.layout, saves it under "layout" and marks the map
        // button selected.
        tap(text(R.string.layout_map));
        assertEquals("map", session.layout);
        assertEquals("map", session.prefs.getString("layout", ""));
        assertTrue(main.layoutButtons.get("map").isSelected());

        // The heartbeat button shows the current count, 3 here. One tap saves 4 and relabels the
        // button; rules() checks the wrap from 10 to 0.
        tap(text(R.string.main_heartbeat, 3));
        assertEquals(4, session.prefs.getInt("heartbeatMisses", 0));
        find(text(R.string.main_heartbeat, 4));

        tap(text(R.string.main_slideshow));
        fields().get(0).setText("slides.example/myapps/images4slideshow/");
        fields().get(1).setText("12");
        ok();
        SharedPreferences photos = app.getSharedPreferences("photos", 0);
        assertEquals("https://slides.example/myapps/images4slideshow/", photos.getString("url", ""));
        assertEquals(12, photos.getInt("interval", 0));

        tap(text(R.string.main_section_obd));
        Button good = (Button) find(text(R.string.main_mileage_ok));
        // One tap moves the OK colour from -16718432 to the next palette colour, saves it as
        // colourOk and paints it as the button's background.
        good.performClick();
        int colour = app.getSharedPreferences("obd", 0).getInt("colourOk", 0);
        assertEquals(MainActivity.nextPaletteColor(-16718432), colour);
        assertEquals(colour, ((ColorDrawable) good.getBackground()).getColor());
        View label = find(text(R.string.max_speed_off));
        ViewGroup panel = (ViewGroup) label.getParent();
        // The speed SeekBar is the view right after the max-speed label in the same panel, so this
        // lookup relies on that layout order.
        SeekBar speed = (SeekBar) panel.getChildAt(panel.indexOfChild(label) + 1);
        // A user change to progress 24 saves maxSpeed 120, and the label then reads 120.
        shadowOf(speed).getOnSeekBarChangeListener().onProgressChanged(speed, 24, true);
        assertEquals(120, app.getSharedPreferences("obd", 0).getInt("maxSpeed", 0));
        find(text(R.string.max_speed, 120));

        // The engine button names the current car. Picking list item 2 sets engine index 2 and
        // relabels the button with that car.
        tap(text(R.string.main_engine_car, "Ferrari 812 Superfast · V12"));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        idle();
        assertEquals(2, session.getEngineIndex());
        find(text(R.string.main_engine_car, "Porsche 911 GT3 · flat-six"));
    }

    // ---- player controls and volume reach the session through runAfterConnect ----

    @Test
    public void playerControlsReachTheSession() {
        // The same song is queued twice, so next moves queueIndex from 0 to 1.
        MediaItem song = new MediaItem("song|1", "Road", "Band", "Album", null, "/stream/file%3A%2F%2F%2Fsongs%2F1.mp3", 180000L);
        session.playQueue(new ArrayList<>(Arrays.asList(song, song)), 0);
        // A command before the link is bound runs once it connects.
        main = Robolectric.buildActivity(MainActivity.class).create().get();
        // The volume is read before the click so the expected value is relative to it and capped
        // at 100: 95 would become 100.
        int volume = session.volume;
        main.findViewById(R.id.volUp).performClick();
        idle();
        assertEquals(Math.min(100, volume + 10), session.volume);
        // A fully set-up activity shows the now-playing line as title · artist.
        open(new Intent());
        assertEquals("Road · Band", ((TextView) main.findViewById(R.id.nowPlaying)).getText().toString());
        tap(text(R.string.main_volume));
        tap(text(R.string.main_volume_down));
        // Volume down takes 10 off the capped value reached after the earlier click.
        assertEquals(Math.min(100, volume + 10) - 10, session.volume);
        tap(text(R.string.main_shuffle));
        assertTrue(session.shuffleEnabled);
        // The output button names the current output, car, and a tap switches the session to
        // phone.
        tap(text(R.string.main_output, "car"));
        assertEquals("phone", session.audioOutput);
        tap(text(R.string.main_next));
        assertEquals(1, session.queueIndex);
        // Playing but not heard (the phone player is not playing) resumes; heard, it pauses.
        assertTrue(session.isPlaying());
        // On the phone output with phonePlaying false, play leaves the session playing.
        tap(text(R.string.main_play));
        assertTrue(session.isPlaying());
        // The car output and a linked car together make the session count as heard, so the next
        // play pauses.
        session.setOutput("car");
        session.link("Head unit");
        tap(text(R.string.main_play));
        assertFalse(session.isPlaying());
    }

    // ---- the account: change e-mail with a code, bad e-mails refused, log out, delete ----

    @Test
    public void accountChangesEmailLogsOutAndDeletes() throws Exception {
        // Starts the account web calls and signs up a user, whose token and user object are saved
        // as the login before the screen opens.
        AccountTesting.startWeb();
        JSONObject login = AccountTesting.signUp("mia@example.com", "Mia", "0655555555");
        Account.INSTANCE.saveLogin(app, login.getString("token"), login.getJSONObject("user"));
        open(new Intent());
        tap(text(R.string.account_logged_in, "Mia"));
        // The account dialog's message is the e-mail and the phone number on two lines.
        assertEquals("mia@example.com\n0655555555", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        tap(text(R.string.login_sign_out));
        // fields().get(1) is the e-mail field. An address with no @ and an empty one are both
        // refused with the same toast.
        fields().get(1).setText("mia.example.com");
        ok();
        assertEquals(text(R.string.login_bad_email), ShadowToast.getTextOfLatestToast());
        fields().get(1).setText("");
        ok();
        assertEquals(text(R.string.login_bad_email), ShadowToast.getTextOfLatestToast());
        // A valid new address leads to the link-device code dialog, which shows asynchronously, so
        // the test waits for its title.
        fields().get(1).setText("mia.new@example.com");
        ok();
        AccountTesting.waitFor(() -> text(R.string.link_device).contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        // codeFor gives the code sent to that address. After OK the saved e-mail changes while the
        // token stays the same.
        fields().get(0).setText(AccountTesting.codeFor("mia.new@example.com"));
        ok();
        AccountTesting.waitFor(() -> "mia.new@example.com".equals(Account.INSTANCE.email(app)));
        assertEquals(text(R.string.account_saved), ShadowToast.getTextOfLatestToast());
        assertEquals(login.getString("token"), Account.INSTANCE.token(app));

        tap(text(R.string.account_logged_in, "Mia"));
        // Continue here ends with the app exiting, which runUntilExit reports, and the login is
        // gone afterwards.
        find(text(R.string.login_continue)).performClick();
        assertTrue(AccountTesting.runUntilExit());
        assertFalse(Account.INSTANCE.loggedIn(app));

        JSONObject noa = AccountTesting.signUp("noa@example.com", "Noa", "0666666666");
        Account.INSTANCE.saveLogin(app, noa.getString("token"), noa.getJSONObject("user"));
        open(new Intent());
        tap(text(R.string.account_logged_in, "Noa"));
        tap(text(R.string.login_sign_out));
        tap(text(R.string.account_delete));
        // No idle before the exit is caught: the deletion restarts the app at once.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AccountTesting.runUntilExit());
        assertFalse(Account.INSTANCE.loggedIn(app));
        // After deletion the address signs in only as a new account: verifying a fresh code
        // reports needsProfile.
        Account.INSTANCE.sendCode("noa@example.com");
        JSONObject again = Account.INSTANCE.call("verify", new JSONObject().put("email", "noa@example.com").put("code", AccountTesting.codeFor("noa@example.com")));
        assertTrue(again.getBoolean("needsProfile"));
    }

    // ---- permissions with their request codes; the obdSettings and startMirror extras ----

    @Test
    public void permissionsAndExtras() {
        // Resetting permissionsAsked lets the first-open prompt show. It appears after a delay, so
        // the looper is advanced by one second.
        app.getSharedPreferences("device", 0).edit().putBoolean("permissionsAsked", false).commit();
        open(new Intent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(text(R.string.permission_request_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ok();
        ShadowActivity.PermissionsRequest first = shadowOf(main).getLastRequestedPermission();
        // The prompt's OK requests a set of permissions with code 42. An all-zero result array
        // means every one was granted, and the notification access dialog follows.
        assertEquals(42, first.requestCode);
        main.onRequestPermissionsResult(42, first.requestedPermissions, new int[first.requestedPermissions.length]);
        idle();
        assertEquals(text(R.string.main_notif_access_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        tap(text(R.string.main_section_permissions));
        // Each permission row asks with its own request code, 1 to 4.
        int[][] codes = {{R.string.main_perm_audio, 1}, {R.string.main_perm_location, 2}, {R.string.main_perm_notify, 3}, {R.string.main_perm_phone, 4}};
        for (int[] c : codes) {
            tap(text(c[0]));
            assertEquals(c[1], shadowOf(main).getLastRequestedPermission().requestCode);
        }
        // Recording with the location setting off asks for location once; a grant does not ask again.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With fine location granted but the location setting off, starting a recording asks with
        // code 24.
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        tap(text(R.string.main_section_menu));
        tap(text(R.string.trip_record_start));
        ShadowActivity.PermissionsRequest location = shadowOf(main).getLastRequestedPermission();
        assertEquals(24, location.requestCode);
        main.onRequestPermissionsResult(24, location.requestedPermissions, new int[location.requestedPermissions.length]);
        idle();
        // assertSame shows that no new request was made after the granted result.
        assertSame(location, shadowOf(main).getLastRequestedPermission());

        // The obdSettings extra opens the OBD settings dialog on start. After dismissal, the
        // adapter panel is back under the sections container and hidden.
        open(new Intent().putExtra("obdSettings", true));
        AlertDialog obd = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.obd_settings), shadowOf(obd).getTitle().toString());
        View adapter = find(text(R.string.obd_choose_adapter));
        View panel = (View) adapter.getParent();
        obd.dismiss();
        idle();
        assertEquals(main.findViewById(R.id.sections), panel.getParent());
        assertEquals(View.GONE, panel.getVisibility());

        // The startMirror extra starts the consent screen with code 5. The projection intent then
        // carries audio false and the returned result code.
        open(new Intent().putExtra("startMirror", true));
        ShadowActivity.IntentForResult consent = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(5, consent.requestCode);
        shadowOf(main).receiveResult(consent.intent, MainActivity.RESULT_OK, new Intent("consent"));
        Intent projection = startedService(CarLinkService.ACTION_PROJECTION);
        assertFalse(projection.getBooleanExtra("audio", true));
        assertEquals(MainActivity.RESULT_OK, projection.getIntExtra("resultCode", 0));
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void rules() throws Exception {
        // formatDuration takes milliseconds: 75000 is 1:15, and 3723000, that is 1 h 2 min 3 s,
        // gains an hour field as 1:02:03.
        assertEquals("1:15", MainActivity.formatDuration(75000));
        assertEquals("1:02:03", MainActivity.formatDuration(3723000));
        // The colours go round the palette; a colour not in it starts it again.
        int colour = -16718432;
        // Seven steps from -16718432 come back to it.
        for (int i = 0; i < 7; i++) colour = MainActivity.nextPaletteColor(colour);
        assertEquals(-16718432, colour);
        // 12345 is not in the palette, so the result is the start colour -16718432.
        assertEquals(-16718432, MainActivity.nextPaletteColor(12345));
        open(new Intent());
        // Heard: on the phone output only while the phone plays; on the car output only with a car.
        session.setOutput("phone");
        assertFalse(main.isAudioRouted(session));
        session.phonePlaying = true;
        assertTrue(main.isAudioRouted(session));
        // The heartbeat count goes round from 10 to 0.
        session.prefs.edit().putInt("heartbeatMisses", 10).commit();
        // refreshSettings rereads the prefs, so the button shows 10 before the tap.
        main.refreshSettings();
        tap(text(R.string.main_section_car));
        tap(text(R.string.main_heartbeat, 10));
        assertEquals(0, session.prefs.getInt("heartbeatMisses", -1));
        // A profile save the server refuses (no sign-in) shows its reason and keeps the dialog.
        AccountTesting.startWeb();
        // A shown dialog is passed in so that the test can check it stays open. The refusal
        // appears in a new dialog, which is waited for by identity.
        AlertDialog edit = new AlertDialog.Builder(main).create();
        edit.show();
        main.registerAccount(edit, "Ann", "ann@example.com", "0600000000", null, Idle.INSTANCE);
        AccountTesting.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != edit);
        assertEquals("Please sign in again.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(edit.isShowing());
    }
}
