/*
 * Robolectric tests that drive LoginActivity, Account and UserData end to end against the local
 * web service that AccountTesting starts. Each test finds fields by their hint text, clicks the
 * screen's first button, and reads the e-mailed code from the captured console output. Flows that
 * finish a sign-in, log-out or delete end in a process exit, which runUntilExit turns into true.
 * The test then checks the restart intent, the stored prefs and files, and what the server returns
 * for a fresh sign-in. The tests use distinct e-mail addresses, so the accounts on the server
 * never clash.
 */
package com.obtevan.myandroidauto.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.ui.NetworkFetchTask;

import com.obtevan.myandroidauto.AppHeader;
import com.obtevan.myandroidauto.ConfirmDeleteAccountError;
import com.obtevan.myandroidauto.LogOutFailedDialog;
import com.obtevan.myandroidauto.MainActivity;
import com.obtevan.myandroidauto.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static com.obtevan.myandroidauto.account.AccountTesting.codeFor;
import static com.obtevan.myandroidauto.account.AccountTesting.runUntilExit;
import static com.obtevan.myandroidauto.account.AccountTesting.signUp;
import static com.obtevan.myandroidauto.account.AccountTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * The Robolectric application, fetched again before each test; every prefs and files check
     * goes through it.
     */
    private Context app;

    @Before
    public void setUp() throws Exception {
        // After its first call startWeb returns at once, so calling it before every test costs
        // nothing. It must still run before any Account call, because codeFor reads the codes from
        // the output it captures.
        AccountTesting.startWeb();
        app = RuntimeEnvironment.getApplication();
    }

    // ---- the screen, as a user works it ----

    private static List<View> views(View v, List<View> out) {
        // Depth-first and parent before children, so field and button return the first match in
        // tree order.
        out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /**
     * A field is matched by comparing its hint with the string resource, not by an id; a missing
     * field fails with the hint's text.
     */
    private static EditText field(Activity a, int hint) {
        for (View v : views(a.getWindow().getDecorView(), new ArrayList<>()))
            if (v instanceof EditText && a.getString(hint).contentEquals(((EditText) v).getHint())) return (EditText) v;
        throw new AssertionError("no field " + a.getString(hint));
    }

    /**
     * Only the first Button in tree order is used. The tests drive a screen whose one button
     * changes its label at each step.
     */
    private static Button button(Activity a) {
        for (View v : views(a.getWindow().getDecorView(), new ArrayList<>())) if (v instanceof Button) return (Button) v;
        throw new AssertionError("no button");
    }

    /**
     * Both the label and full opacity must hold before the wait ends. waitFor pumps the main
     * looper and gives up after about 10 seconds.
     */
    private static void waitForButton(LoginActivity a, int label) throws Exception {
        waitFor(() -> button(a).getText().toString().equals(a.getString(label)) && button(a).getAlpha() == 1f);
    }

    /**
     * setup() runs the activity through create, start and resume. Once the button reads the verify
     * label, the code has been sent and can be read with codeFor.
     */
    private LoginActivity openAndSendCode(String email) throws Exception {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        field(a, R.string.login_email).setText(email);
        button(a).performClick();
        waitForButton(a, R.string.login_verify);
        return a;
    }

    /** Signs in through the screen (a new user also types name and mobile); true when the app restarted. */
    private boolean signInOnScreen(String email, String name, String mobile) throws Exception {
        LoginActivity a = openAndSendCode(email);
        field(a, R.string.login_code).setText(codeFor(email));
        button(a).performClick();
        if (name != null) {
            // Only a new account gets the profile step, so waiting for its label also confirms the
            // code was accepted.
            waitForButton(a, R.string.login_save_profile);
            field(a, R.string.login_name).setText(name);
            field(a, R.string.login_mobile).setText(mobile);
            button(a).performClick();
        }
        return runUntilExit();
    }

    private void assertRestarted() {
        // The restart must open MainActivity with CLEAR_TASK set, so no screen from before the
        // restart stays on the stack.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Each call signs in anew and gets a new token. It returns null when the reply has no data
     * object.
     */
    private JSONObject serverData(String email) throws Exception {
        // what the server keeps for the account, read through a fresh sign-in of the same e-mail
        Account.INSTANCE.sendCode(email);
        String token = Account.INSTANCE.call("verify", new JSONObject().put("email", email).put("code", codeFor(email))).getString("token");
        return Account.INSTANCE.call("get", new JSONObject().put("token", token)).optJSONObject("data");
    }

    // ---- sign in as a new user; this phone's data goes up; restart signed in ----

    @Test
    public void newUserSignsInUploadsThisPhonesDataAndRestartsSignedIn() throws Exception {
        // Written as a guest before sign-in, this value must reach the new account's server data.
        prefs("nav").edit().putString("home", "Harbour Road 1").commit();
        assertTrue(signInOnScreen("ada@example.com", "Ada", "0612345678"));
        assertRestarted();
        assertTrue(Account.INSTANCE.loggedIn(app));
        assertEquals("Ada", Account.INSTANCE.name(app));
        assertEquals(Account.INSTANCE.token(app), Account.INSTANCE.getCurrentToken());
        // The guest's own data is kept aside in this file once the account takes over the phone.
        assertTrue(new File(app.getFilesDir(), "guest-data.json").exists());
        // Each pref value on the server is an array whose element 1 holds the value.
        assertEquals("Harbour Road 1", serverData("ada@example.com").getJSONObject("prefs").getJSONObject("nav").getJSONArray("home").get(1));
        // after the restart a screen's header shows the account
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // A plain Activity gets a FrameLayout as its content so AppHeader has a view tree to
        // attach to.
        screen.setContentView(new FrameLayout(screen));
        AppHeader.INSTANCE.attach(screen, true);
        assertEquals(screen.getString(R.string.account_logged_in, "Ada"), ((TextView) screen.findViewById(R.id.accountName)).getText().toString());
    }

    // ---- a malformed e-mail and a wrong code ----

    @Test
    public void malformedEmailAndWrongCodeGiveTheirMessages() throws Exception {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With no '@' the screen rejects the address itself: the message is already set right
        // after the click and the button keeps its send-code label.
        field(a, R.string.login_email).setText("bob.example.com");
        button(a).performClick();
        assertEquals(a.getString(R.string.login_bad_email), a.getMessage().getText().toString());
        assertEquals(a.getString(R.string.login_send_code), button(a).getText().toString());

        a = openAndSendCode("bob@example.com");
        // Five digits fail the screen's own check, since the codes read by codeFor are six digits,
        // so no reply needs waiting for.
        field(a, R.string.login_code).setText("12345");
        button(a).performClick();
        assertEquals(a.getString(R.string.login_bad_code), a.getMessage().getText().toString());
        String right = codeFor("bob@example.com");
        // Changing only the first digit gives a six-digit code that is surely wrong: 123456
        // becomes 223456, and 987654 becomes 187654.
        field(a, R.string.login_code).setText((right.charAt(0) == '1' ? "2" : "1") + right.substring(1));
        button(a).performClick();
        LoginActivity screen = a;
        // The server's reply arrives on a worker thread, so the test waits until some message is
        // shown. The screen then shows the server's text as it is.
        waitFor(() -> screen.getMessage().getText().length() > 0);
        assertEquals("Wrong code.", a.getMessage().getText().toString());
        assertEquals(a.getString(R.string.login_verify), button(a).getText().toString());
        assertFalse(Account.INSTANCE.loggedIn(app));
    }

    // ---- change e-mail with a code, log out, delete, and the failure dialogs ----

    @Test
    public void changeEmailWithACode() throws Exception {
        JSONObject login = signUp("cem@example.com", "Cem", "0611111111");
        Account.INSTANCE.saveLogin(app, login.getString("token"), login.getJSONObject("user"));
        // the account dialog's e-mail change: a code to the new address (NetworkFetchTask 0), then the profile with it
        new NetworkFetchTask("cem.new@example.com", 0).invoke();
        JSONObject body = new JSONObject().put("token", Account.INSTANCE.token(app)).put("name", "Cem").put("mobile", "0611111111")
                .put("email", "cem.new@example.com").put("code", codeFor("cem.new@example.com"));
        // A profile call that carries a new e-mail and its code changes the address but keeps the
        // same token, as the asserts below check.
        Account.INSTANCE.saveUser(app, Account.INSTANCE.call("profile", body).getJSONObject("user"));
        assertEquals("cem.new@example.com", Account.INSTANCE.email(app));
        assertEquals(login.getString("token"), Account.INSTANCE.token(app));
    }

    @Test
    public void logOutUploadsRevokesAndReturnsToTheGuestsData() throws Exception {
        // The guest's value is set before sign-in and changed after it. Log-out must upload the
        // changed value and bring back the guest's one.
        prefs("obd").edit().putString("target", "guest adapter").commit();
        assertTrue(signInOnScreen("dana@example.com", "Dana", "0622222222"));
        String token = Account.INSTANCE.token(app);
        prefs("obd").edit().putString("target", "dana's adapter").commit();
        prefs("video").edit().putString("history", "[]").commit();
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> errors = new ArrayList<>();
        // Every error reported during log-out lands in this list; the Kotlin callback must return
        // Unit.
        LoginActivity.Companion.logOut(screen, e -> { errors.add(e); return kotlin.Unit.INSTANCE; });
        assertTrue(runUntilExit());
        assertTrue(errors.isEmpty());
        assertFalse(Account.INSTANCE.loggedIn(app));
        assertEquals("guest adapter", prefs("obd").getString("target", ""));
        assertTrue(prefs("video").getAll().isEmpty());
        // Log-out also starts a service with this STOP action.
        assertEquals("com.obtevan.myandroidauto.carlink.STOP", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        // Revocation is polled: the old token counts as revoked only when "get" fails with an
        // IOException. Any other exception keeps the wait going until the timeout.
        waitFor(() -> {
            try {
                Account.INSTANCE.call("get", new JSONObject().put("token", token));
                return false;
            } catch (Exception revoked) {
                return revoked instanceof java.io.IOException;
            }
        });
        assertEquals("dana's adapter", serverData("dana@example.com").getJSONObject("prefs").getJSONObject("obd").getJSONArray("target").get(1));
    }

    @Test
    public void deleteAccountRemovesItOnTheServerAndSignsOut() throws Exception {
        assertTrue(signInOnScreen("eve@example.com", "Eve", "0633333333"));
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // Any error reported during the delete fails the test at once.
        LoginActivity.Companion.deleteAccount(screen, e -> { throw new AssertionError(e); });
        assertTrue(runUntilExit());
        assertFalse(Account.INSTANCE.loggedIn(app));
        Account.INSTANCE.sendCode("eve@example.com");
        JSONObject again = Account.INSTANCE.call("verify", new JSONObject().put("email", "eve@example.com").put("code", codeFor("eve@example.com")));
        // needsProfile on a fresh verify shows the server no longer knows the account.
        assertTrue(again.getBoolean("needsProfile"));
    }

    @Test
    public void refusedLogOutAndDeleteShowTheServersReasonAndKeepTheSession() throws Exception {
        // The server does not know this token, so both calls fail with its reason and the stored
        // session must remain. The MainActivity is built but never set up.
        Account.INSTANCE.saveLogin(app, "no-such-token", new JSONObject().put("name", "Finn"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
        LoginActivity.Companion.logOut(main, new LogOutFailedDialog(main));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.account_log_out_failed, "Please sign in again."), shadowOf(dialog).getMessage().toString());
        LoginActivity.Companion.deleteAccount(main, new ConfirmDeleteAccountError(main));
        waitFor(() -> "Please sign in again.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Account.INSTANCE.loggedIn(app));
    }

    // ---- the data snapshot goes up and comes back on a fresh install ----

    @Test
    public void snapshotComesBackOnAFreshInstall() throws Exception {
        // An int, a boolean, a string set, a long, a float and a file each have to survive the
        // upload and the restore.
        prefs("obd").edit().putInt("maxSpeed", 120).putBoolean("beep", true).commit();
        prefs("playlists").edit().putStringSet("names", new HashSet<>(Arrays.asList("Road", "Night"))).commit();
        prefs("trips").edit().putLong("recUnit", 7L).putFloat("scale", 1.5f).commit();
        Files.write(new File(app.getFilesDir(), "trips.json").toPath(), "[{\"id\":1}]".getBytes(StandardCharsets.UTF_8));
        assertTrue(signInOnScreen("gus@example.com", "Gus", "0644444444"));

        // a fresh install: nothing of the old phone is left
        UserData.INSTANCE.clear(app);
        prefs("account").edit().clear().commit();
        new File(app.getFilesDir(), "guest-data.json").delete();
        Account.INSTANCE.load(app);

        // Signing in to the existing account, with no profile step, restores the uploaded snapshot
        // during sign-in.
        assertTrue(signInOnScreen("gus@example.com", null, null));
        assertEquals(120, prefs("obd").getInt("maxSpeed", 0));
        assertTrue(prefs("obd").getBoolean("beep", false));
        assertEquals(new HashSet<>(Arrays.asList("Road", "Night")), prefs("playlists").getStringSet("names", null));
        assertEquals(7L, prefs("trips").getLong("recUnit", 0));
        assertEquals(1.5f, prefs("trips").getFloat("scale", 0), 0f);
        assertEquals("[{\"id\":1}]", new String(Files.readAllBytes(new File(app.getFilesDir(), "trips.json").toPath()), StandardCharsets.UTF_8));
        assertEquals("Gus", Account.INSTANCE.name(app));
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void restoreWritesOnlyTheListedPrefsAndFiles() throws Exception {
        // The document holds a token for the account prefs, a plain value that is not an array,
        // and a path that climbs out of the files directory. The asserts check that restore writes
        // none of them.
        JSONObject doc = new JSONObject("{\"prefs\":{\"account\":{\"token\":[\"s\",\"stolen\"]},\"nav\":{\"home\":[\"s\",\"x\"],\"bad\":\"plain\"}},"
                + "\"files\":{\"../../evil\":\"x\",\"trips.json\":\"[]\"}}");
        prefs("nav").edit().putString("old", "gone").commit();
        UserData.INSTANCE.restore(app, doc);
        assertEquals("", Account.INSTANCE.token(app));
        assertEquals("x", prefs("nav").getString("home", ""));
        // The earlier key is gone, so restore replaces a listed prefs file's whole content rather
        // than merging into it.
        assertFalse(prefs("nav").contains("old"));
        assertFalse(prefs("nav").contains("bad"));
        assertTrue(new File(app.getFilesDir(), "trips.json").exists());
        assertFalse(new File(app.getFilesDir().getParentFile().getParentFile(), "evil").exists());
    }

    @Test
    public void aSecondNewAccountOnThisPhoneStartsEmpty() throws Exception {
        prefs("clock").edit().putString("design", "first").commit();
        // After claimPhoneData, a new account signed up on this phone starts without the guest's
        // prefs. restoreGuestData brings them back.
        Account.INSTANCE.claimPhoneData(app);
        assertTrue(signInOnScreen("hal@example.com", "Hal", "0655555555"));
        assertFalse(prefs("clock").contains("design"));
        // the guest's data was set aside and comes back on log-out
        UserData.INSTANCE.restoreGuestData(app);
        assertEquals("first", prefs("clock").getString("design", ""));
    }

    @Test
    public void firstOpenOffersSignInOnceAndNeverWhenSignedIn() throws Exception {
        // The first call returns true and the second false. After the account prefs are cleared
        // and only a token is stored, it is still false.
        assertTrue(LoginActivity.Companion.firstOpen(app));
        assertFalse(LoginActivity.Companion.firstOpen(app));
        prefs("account").edit().clear().putString("token", "t").commit();
        assertFalse(LoginActivity.Companion.firstOpen(app));
    }
}
