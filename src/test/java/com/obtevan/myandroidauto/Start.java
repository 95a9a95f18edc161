/*
 * The start command: runs the app under Robolectric (the host). Robolectric creates PhoneApp from the manifest; this
 * hosts the car link service as the system would, launches an activity (the manifest's launcher unless -Dactivity
 * names one, with -Dextras="k=v,k2:b=true"), prints the texts on screen, writes target/start-N.png, and follows -Dsteps,
 * separated by ';':
 *   tap:TEXT_OR_ID  hold:TEXT_OR_ID  type:ID_OR_HINT=TEXT (type:=TEXT: the only field; TEXT @code:EMAIL: the code the
 *   web stand-in mailed)  back  wait:MS  png  scroll[:TEXT_OR_ID]  toast  open:CLASS  view:URI  result:URI (answers the last
 *   request for a result, as a picker would)  browser (the last page opened outside the app, allowed on the web
 *   stand-in, and its redirect back into the app)
 *   car  carpress:TITLE  cartype:TEXT (the car app's session and its template: CarHost)  gps:LAT,LON (a GPS fix)
 *   notes (the app's notifications in the shade; notes:TITLE presses the action so titled)  post:APP|TITLE|TEXT[|CATEGORY]
 *   (another app posts a notification; the app's listener hears it)  vehicle:enter / vehicle:exit (activity recognition)
 *   allow / deny (answers the screen's last permission request, as the user does in the system's dialog)
 *   slide:ID_OR_LABEL=N (drags a seek bar, or the first one after that label, to N)  tapat:X,Y (a tap at that point of
 *   the window, in the PNG's pixels)  send:TEXT (text shared to the screen's class, as a share sheet does)  crash:TEXT (a
 *   thread of the app throws; the run goes on with the screen the crash handler started)
 * A started share sheet prints the shared subject, text and the first lines of a shared file. Steps, extras and prefs are
 * read as UTF-8 under any locale.
 * Before the launch: -Dprefs="FILE/KEY=TEXT,FILE/KEY:i=5,FILE/KEY:b=true", -Dstandin.obd=PORT (0 = free) starts the
 * ELM327 stand-in (the adapter picker's Wi-Fi row, pref obd/wifiTarget, points at it, or at 127.0.0.1:35000), -Dmedia=1 puts songs in MediaStore and a document folder on the phone (MusicTesting).
 * Not part of the test suite (its name does not end in Test); see the README.
 */
package com.obtevan.myandroidauto;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.obtevan.myandroidauto.account.AccountTesting;
import com.obtevan.myandroidauto.carlink.CarLinkService;
import com.obtevan.myandroidauto.music.MusicTesting;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class Start {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private Activity activity;
    private Intent outside;
    private String toast;
    private int shots, starts = 1;
    private CarHost car;
    private ShadowActivity.PermissionsRequest answered;

    @Test
    public void start() throws Exception {
        AccountTesting.startWeb();
        // The native graphics' lazily found classes (NIO buffers) are found here, on the main thread, as a phone finds
        // them at boot: found first by several of the app's workers at once, the emulated runtime aborts.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
        trapExit();
        // The adapter picker's Wi-Fi row is set to this machine: the stand-in's port when it runs, else 35000.
        String wifi = "tcp:127.0.0.1:35000";
        if (!System.getProperty("standin.obd", "").isEmpty()) {
            wifi = standin.obd.Elm327StandIn.start(Integer.parseInt(System.getProperty("standin.obd"))).target();
            System.out.println("ELM327 stand-in at " + wifi);
        }
        pref("obd/wifiTarget=" + wifi);
        for (String pref : given("prefs").split(",")) if (pref.contains("=")) pref(pref);
        if (!System.getProperty("media", "").isEmpty()) MusicTesting.installMedia();
        // The car link is bound by most screens: host it as the system would, so they bind to the real service.
        ServiceController<CarLinkService> link = Robolectric.buildService(CarLinkService.class).create().startCommand(0, 1);
        speechEngine();
        services.add(link);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CarLinkService.class), link.get().onBind(new Intent()));
        String name = System.getProperty("activity", "");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (name.isEmpty()) {
            intent.addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            name = app.getPackageManager().queryIntentActivities(intent, 0).get(0).activityInfo.name;
        }
        for (String pair : given("extras").split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).endsWith(":b")) intent.putExtra(pair.substring(0, eq - 2), Boolean.parseBoolean(pair.substring(eq + 1)));
            else if (eq > 0) intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
        }
        open(intent.setComponent(new ComponentName(app, qualify(name))));
        idle(1000);
        follow();
        show();
        for (String step : given("steps").split(";")) {
            step = step.trim();
            if (step.isEmpty()) continue;
            System.out.println("> " + step);
            int colon = step.indexOf(':');
            String verb = colon < 0 ? step : step.substring(0, colon), arg = colon < 0 ? "" : step.substring(colon + 1);
            try {
                switch (verb) {
                    case "tap": tap(arg, false); break;
                    case "hold": tap(arg, true); break;
                    case "type": type(arg); break;
                    case "slide": slide(arg); break;
                    case "tapat": tapAt(arg); break;
                    case "send": launch(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, arg).setComponent(new ComponentName(app, activity.getClass()))); break;
                    case "crash": crash(arg); break;
                    case "back": back(); break;
                    case "wait": idle(Long.parseLong(arg)); break;
                    case "png": png(); continue;
                    case "scroll": if (arg.isEmpty()) scroll(screen()); else need(arg).requestRectangleOnScreen(new Rect(0, 0, need(arg).getWidth(), need(arg).getHeight()), true); idle(0); break;
                    case "toast": System.out.println("toast: " + ShadowToast.getTextOfLatestToast()); continue;
                    case "open": open(new Intent().setComponent(new ComponentName(app, qualify(arg)))); break;
                    case "view": view(Uri.parse(arg)); break;
                    case "result": result(Uri.parse(arg)); break;
                    case "browser": browser(); break;
                    case "car": if (car == null) car = CarHost.open(); car.print(); continue;
                    case "carpress": car.press(arg); car.print(); continue;
                    case "cartype": car.type(arg); car.print(); continue;
                    case "gps": CarHost.gps(arg); break;
                    case "notes": notes(arg); break;
                    case "allow": case "deny": answer(verb.equals("allow")); break;
                    case "post": post(arg.split("\\|")); break;
                    case "vehicle": ActivityRecognitionClient.deliverTransitionResult(app, new ActivityTransitionResult(Collections.singletonList(new ActivityTransitionEvent(
                            DetectedActivity.IN_VEHICLE, arg.equals("exit") ? ActivityTransition.ACTIVITY_TRANSITION_EXIT : ActivityTransition.ACTIVITY_TRANSITION_ENTER, SystemClock.elapsedRealtimeNanos())))); idle(0); break;
                    default: throw new IllegalArgumentException("unknown step " + step);
                }
            } catch (RuntimeException e) {
                if (!exited(e)) throw e;
                System.out.println("(the app ended its process to restart)");
            }
            follow();
            if (ShadowProcess.wasKilled(Process.myPid())) {
                if (!verb.equals("crash")) {
                    System.out.println("(the app killed its process: the run ends)");
                    return;
                }
                // The handler started its screen before it ended the process: the screen runs on, as in a new one.
                System.out.println("(the app killed its process; its crash screen runs in a new one)");
                ShadowProcess.clearKilledProcesses();
            }
            show();
        }
        png();
    }

    @After
    public void end() {
        System.setSecurityManager(null);
        for (ServiceController<? extends Service> s : services) {
            try {
                s.destroy();
            } catch (RuntimeException ignored) {
            }
        }
    }

    /** The app restarts itself with Runtime.exit: that ends the step, not the host. */
    private static void trapExit() {
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) {
            }

            @Override public void checkPermission(Permission perm, Object context) {
            }

            @Override public void checkExit(int status) {
                throw new AccountTesting.Exit(status);
            }
        });
    }

    /**
     * A -D setting as typed. Under a locale that is not UTF-8 Maven reads non-ASCII letters as '?': they are read again,
     * as UTF-8, from the command line of the process that started this one.
     */
    private static String given(String name) throws Exception {
        String value = System.getProperty(name, "");
        for (Optional<ProcessHandle> p = ProcessHandle.current().parent(); value.matches(".*[?\uFFFD].*") && p.isPresent(); p = p.get().parent()) {
            File cmdline = new File("/proc/" + p.get().pid() + "/cmdline");
            if (!cmdline.canRead()) continue;
            for (String arg : new String(Files.readAllBytes(cmdline.toPath()), StandardCharsets.UTF_8).split("\0")) {
                if (arg.startsWith("-D" + name + "=")) return arg.substring(name.length() + 3);
            }
        }
        return value;
    }

    private static boolean exited(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) if (t instanceof AccountTesting.Exit) return true;
        return false;
    }

    private void pref(String spec) {
        int slash = spec.indexOf('/'), eq = spec.indexOf('=');
        String key = spec.substring(slash + 1, eq), value = spec.substring(eq + 1);
        SharedPreferences.Editor edit = app.getSharedPreferences(spec.substring(0, slash), 0).edit();
        if (key.endsWith(":i")) edit.putInt(key.substring(0, key.length() - 2), Integer.parseInt(value));
        else if (key.endsWith(":b")) edit.putBoolean(key.substring(0, key.length() - 2), Boolean.parseBoolean(value));
        else edit.putString(key, value);
        edit.commit();
    }

    private static String qualify(String name) {
        return name.contains(".") && !name.startsWith(".") ? name : "com.obtevan.myandroidauto" + (name.startsWith(".") ? "" : ".") + name;
    }

    private void open(Intent intent) throws Exception {
        Class<?> cls = Class.forName(intent.getComponent().getClassName());
        // The screen below is paused and stopped, as the system does when another covers it.
        if (!stack.isEmpty() && !activity.isFinishing()) stack.get(stack.size() - 1).pause().stop();
        ActivityController<? extends Activity> opened = Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup();
        stack.add(opened);
        activity = opened.get();
        idle(0);
    }

    /** Opens the app's activity for a VIEW of the uri, as the system resolves it from the manifest. */
    private void view(Uri uri) throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
        if (found.isEmpty()) throw new IllegalStateException("no activity of the app views " + uri);
        open(intent.setComponent(new ComponentName(app, found.get(0).activityInfo.name)));
    }

    /** Answers the last startActivityForResult with RESULT_OK and the uri, as a picker would. */
    private void result(Uri uri) throws Exception {
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        if (asked == null) throw new IllegalStateException("the screen asked for no result");
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(uri));
        idle(0);
    }

    /** The page last opened outside the app: allowed on the web stand-in; its redirect comes back into the app. */
    private void browser() throws Exception {
        if (outside == null || outside.getData() == null) throw new IllegalStateException("no page was opened outside the app");
        String page = outside.getDataString();
        HttpURLConnection c = (HttpURLConnection) new URL(page + (page.contains("?") ? "&" : "?") + "allow=1").openConnection();
        c.setInstanceFollowRedirects(false);
        String back = c.getHeaderField("Location");
        System.out.println("browser: " + c.getResponseCode() + (back != null ? " → " + back : ""));
        c.disconnect();
        if (back != null) view(Uri.parse(back));
    }

    /** An activity or service the last step started becomes the screen, or runs. */
    private void follow() throws Exception {
        runServices();
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next == null) next = shadowOf(activity).getNextStartedActivity();
        if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
            launch(next);
            runServices();
        }
        else if (next != null) {
            outside = Intent.ACTION_CHOOSER.equals(next.getAction()) && next.getParcelableExtra(Intent.EXTRA_INTENT) != null ? next.getParcelableExtra(Intent.EXTRA_INTENT) : next;
            System.out.println("started outside the app: " + next);
            shared(outside);
        }
        if (activity.isFinishing() && stack.removeIf(c -> c.get().isFinishing())) {
            System.out.println("(" + activity.getClass().getSimpleName() + " finished)");
            if (!stack.isEmpty()) activity = stack.get(stack.size() - 1).restart().resume().get();
            else System.out.println("(no screen of the app is left)");
        }
    }

    /** What a share sheet shows: the subject, the text and the first lines of a shared file. */
    private void shared(Intent sent) throws Exception {
        if (sent.getStringExtra(Intent.EXTRA_SUBJECT) != null) System.out.println("  subject: " + sent.getStringExtra(Intent.EXTRA_SUBJECT));
        if (sent.getStringExtra(Intent.EXTRA_TEXT) != null) System.out.println("  text: " + sent.getStringExtra(Intent.EXTRA_TEXT));
        Object stream = sent.getExtras() != null ? sent.getExtras().get(Intent.EXTRA_STREAM) : null;
        if (!(stream instanceof Uri)) return;
        System.out.println("  file: " + stream);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(app.getContentResolver().openInputStream((Uri) stream), StandardCharsets.UTF_8))) {
            String line;
            for (int i = 0; i < 5 && (line = in.readLine()) != null; i++) System.out.println("  | " + line);
        }
    }

    /** Opens a screen of the app as the system does with the intent's flags and the manifest's launch mode. */
    private void launch(Intent next) throws Exception {
        String name = next.getComponent().getClassName();
        int below = -1;
        for (int i = 0; i < stack.size(); i++) if (stack.get(i).get().getClass().getName().equals(name) && !stack.get(i).get().isFinishing()) below = i;
        boolean clearTask = (next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
        if (clearTask || (next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && below >= 0 && below < stack.size() - 1) {
            // The screens above the one asked for (all of them for a new task) finish.
            while (stack.size() > (clearTask ? 0 : below + 1)) {
                ActivityController<? extends Activity> c = stack.remove(stack.size() - 1);
                c.get().finish();
                if (c.get() == activity) c.pause().stop();
                c.destroy();
                System.out.println("(" + c.get().getClass().getSimpleName() + " finished)");
                activity = c.get();
            }
            if (!clearTask && (next.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                activity = stack.get(below).newIntent(next).restart().resume().get();
                idle(0);
                return;
            }
            if (!clearTask) {
                ActivityController<? extends Activity> c = stack.remove(below);
                c.get().finish();
                c.destroy();
                activity = c.get();
            }
            open(next);
            return;
        }
        // As the system does, the screen on top gets the intent when it is singleTop (or is asked so).
        boolean top = !activity.isFinishing() && activity.getClass().getName().equals(name);
        if (top && (app.getPackageManager().getActivityInfo(next.getComponent(), 0).launchMode != ActivityInfo.LAUNCH_MULTIPLE
                || (next.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0)) {
            stack.get(stack.size() - 1).newIntent(next);
            idle(0);
        } else open(next);
    }

    /** Services the last step started or stopped. */
    private void runServices() throws Exception {
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            if (service.getComponent() == null) continue;
            // A running service gets the new command; one that has ended is created again.
            ServiceController<? extends Service> running = running(service.getComponent().getClassName());
            if (running != null) {
                running.withIntent(service).startCommand(0, ++starts);
                continue;
            }
            Class<? extends Service> cls = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> created = Robolectric.buildService(cls, service).create();
            if (cls == CarLinkService.class) {
                // The screens bind to the car link: they connect to the new one.
                IBinder binder = created.get().onBind(service);
                shadowOf(app).setComponentNameAndServiceForBindService(service.getComponent(), binder);
                for (ServiceConnection c : shadowOf(app).getBoundServiceConnections()) c.onServiceConnected(service.getComponent(), binder);
            }
            services.add(created.startCommand(0, ++starts));
            if (cls == CarLinkService.class) speechEngine();
            System.out.println("service started: " + cls.getSimpleName());
        }
        // As the system does, a service stopped by the app or by itself is destroyed.
        while ((service = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> running = service.getComponent() == null ? null : running(service.getComponent().getClassName());
            if (running != null) running.get().stopSelf();
        }
        for (ServiceController<? extends Service> s : new ArrayList<>(services)) {
            // The car link lives on while a screen is bound to it.
            if (!shadowOf(s.get()).isStoppedBySelf() || s.get() instanceof CarLinkService && !shadowOf(app).getBoundServiceConnections().isEmpty()) continue;
            services.remove(s);
            s.destroy();
            System.out.println("service ended: " + s.get().getClass().getSimpleName());
        }
    }

    /** The phone's speech engine, as the car link asks for it: ready, and it writes each file it is given. */
    private static void speechEngine() {
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        tts.simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
    }

    private void answer(boolean allow) throws Exception {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked == null || asked == answered) throw new IllegalStateException("the screen asks for no permission");
        answered = asked;
        if (allow) shadowOf(app).grantPermissions(asked.requestedPermissions);
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        System.out.println((allow ? "allowed " : "denied ") + String.join(", ", asked.requestedPermissions) + " (request " + asked.requestCode + ")");
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        idle(0);
    }

    /** Prints the app's notifications as the shade shows them; with a title, presses that action. */
    private void notes(String press) throws Exception {
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            StringBuilder b = new StringBuilder("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            for (Notification.Action a : n.actions != null ? n.actions : new Notification.Action[0]) {
                b.append(" [").append(a.title).append("]");
                if (press.equalsIgnoreCase(String.valueOf(a.title))) a.actionIntent.send();
            }
            System.out.println(b);
        }
        idle(0);
    }

    /** Another app posts a notification: the system hands it to the app's notification listener. */
    private void post(String[] p) throws Exception {
        Notification n = new Notification.Builder(app, "other").setContentTitle(p[1]).setContentText(p.length > 2 ? p[2] : "").setCategory(p.length > 3 ? p[3] : null).build();
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(new Intent(NotificationListenerService.SERVICE_INTERFACE).setPackage(app.getPackageName()), 0);
        if (found.isEmpty()) throw new IllegalStateException("the app has no notification listener");
        Class<? extends NotificationListenerService> cls = Class.forName(found.get(0).serviceInfo.name).asSubclass(NotificationListenerService.class);
        Robolectric.buildService(cls).create().get().onNotificationPosted(new StatusBarNotification(p[0], p[0], 1, null, Process.myUid(), 0, n, Process.myUserHandle(), null, System.currentTimeMillis()));
        idle(0);
    }

    private ServiceController<? extends Service> running(String name) {
        for (ServiceController<? extends Service> s : services) if (s.get().getClass().getName().equals(name)) return s;
        return null;
    }

    private View screen() {
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        if (popup != null && popup.isShowing() && owner(popup.getContentView().getContext()) == activity) return popup.getContentView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && owner(dialog.getContext()) == activity) return dialog.getWindow().getDecorView();
        return activity.getWindow().getDecorView();
    }

    /** The screen a dialog or popup shows over: a screen below the top one hides its own. */
    private static Context owner(Context c) {
        while (!(c instanceof Activity) && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
        return c;
    }

    private void idle(long ms) throws InterruptedException {
        Looper main = Looper.getMainLooper();
        long end = System.currentTimeMillis() + ms;
        int ticks = 0;
        do {
            // While waiting the screen draws a frame each second: views that load what they draw (map tiles) ask then.
            if (ms > 0 && ticks++ % 10 == 0 && !stack.isEmpty()) frame();
            shadowOf(main).idleFor(Duration.ofMillis(Math.min(ms, 100)));
            if (ms > 0) Thread.sleep(Math.min(ms, 100));
        } while (System.currentTimeMillis() < end);
        shadowOf(main).idle();
    }

    private View find(View v, String key) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v.getId() != View.NO_ID && key.equals(idName(v))) return v;
        if (v instanceof TextView && key.equalsIgnoreCase(String.valueOf(((TextView) v).getText()).trim())) return v;
        if (v instanceof EditText && key.equalsIgnoreCase(String.valueOf(((EditText) v).getHint()).trim())) return v;
        if (key.equals(String.valueOf(v.getContentDescription()))) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View hit = find(g.getChildAt(i), key);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    private View need(String key) {
        View v = find(screen(), key);
        if (v == null) throw new IllegalStateException("nothing on screen is named or reads \"" + key + "\"");
        return v;
    }

    /** Clicks (or long-clicks) a view; a row of a list is clicked through its list, as a finger would. */
    private void tap(String key, boolean hold) throws Exception {
        View v = need(key);
        for (View row = v; row.getParent() instanceof View; row = (View) row.getParent()) {
            if (row.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                long id = list.getItemIdAtPosition(position);
                if (!hold) list.performItemClick(row, position, id);
                else if (list.getOnItemLongClickListener() != null) list.getOnItemLongClickListener().onItemLongClick(list, row, position, id);
                idle(0);
                return;
            }
        }
        while (!(hold ? v.isLongClickable() : v.isClickable()) && v.getParent() instanceof View) v = (View) v.getParent();
        if (hold) v.performLongClick();
        else v.performClick();
        idle(0);
    }

    /** A finger's tap at x,y of the window (the PNG's pixels): the view there gets the touch. */
    private void tapAt(String arg) throws Exception {
        String[] xy = arg.split(",");
        float x = Float.parseFloat(xy[0].trim()), y = Float.parseFloat(xy[1].trim());
        View root = screen();
        frame();
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // No second tap follows, so a view that waits for one takes it as a single tap.
        idle(ViewConfiguration.getDoubleTapTimeout() + 100);
    }

    /** A part of the app fails: one of its threads throws, and the app's handler hears it. */
    private void crash(String message) throws Exception {
        Thread worker = new Thread(() -> { throw new RuntimeException(message); }, "worker");
        worker.start();
        worker.join();
        idle(0);
    }

    private void type(String arg) throws Exception {
        int eq = arg.indexOf('=');
        String text = arg.substring(eq + 1);
        if (text.startsWith("@code:")) text = AccountTesting.codeFor(text.substring(6));
        EditText field = eq == 0 ? only(screen()) : (EditText) need(arg.substring(0, eq));
        if (field == null) throw new IllegalStateException("no field on screen");
        field.setText(text);
        idle(0);
    }

    /** Drags a seek bar to a value as a finger does (the listener hears a change from the user). */
    private void slide(String arg) throws Exception {
        int eq = arg.lastIndexOf('=');
        View v = need(arg.substring(0, eq));
        ViewGroup parent = (ViewGroup) v.getParent();
        for (int i = parent.indexOfChild(v); !(v instanceof SeekBar) && ++i < parent.getChildCount(); ) v = parent.getChildAt(i);
        if (!(v instanceof SeekBar)) throw new IllegalStateException("no seek bar at \"" + arg.substring(0, eq) + "\"");
        SeekBar bar = (SeekBar) v;
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        if (listener != null) listener.onStartTrackingTouch(bar);
        Method set = ProgressBar.class.getDeclaredMethod("setProgressInternal", int.class, boolean.class, boolean.class);
        set.setAccessible(true);
        set.invoke(bar, Integer.parseInt(arg.substring(eq + 1).trim()), true, false);
        if (listener != null) listener.onStopTrackingTouch(bar);
        idle(0);
    }

    private static EditText only(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText hit = only(((ViewGroup) v).getChildAt(i));
                if (hit != null) return hit;
            }
        }
        return null;
    }

    private static void scroll(View v) {
        if (v instanceof ListView) ((ListView) v).setSelection(((ListView) v).getCount() - 1);
        else if (v instanceof ScrollView) ((ScrollView) v).fullScroll(View.FOCUS_DOWN);
        else if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) scroll(((ViewGroup) v).getChildAt(i));
    }

    private void back() throws Exception {
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (popup != null && popup.isShowing()) popup.dismiss();
        else if (dialog != null && dialog.isShowing()) dialog.dismiss();
        else activity.onBackPressed();
        idle(0);
    }

    private String idName(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void show() {
        if (stack.isEmpty()) return;
        String latest = ShadowToast.getTextOfLatestToast();
        if (latest != null && !latest.equals(toast)) System.out.println("toast: " + (toast = latest));
        System.out.println("== " + activity.getClass().getSimpleName() + (screen() != activity.getWindow().getDecorView() ? " (dialog)" : ""));
        texts(screen(), "  ");
    }

    private void texts(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t.length() == 0 && v instanceof EditText) t = "[" + ((EditText) v).getHint() + "]";
            String id = v.getId() != View.NO_ID ? idName(v) : null;
            if (v instanceof Checkable) t = t + (((Checkable) v).isChecked() ? " [on]" : " [off]");
            if (t != null && t.length() > 0) System.out.println(indent + (id != null ? id + ": " : "") + t);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), indent);
        }
    }

    private void png() throws Exception {
        Bitmap bitmap = frame();
        File out = new File("target/start-" + (++shots) + ".png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("wrote " + out);
    }

    private Bitmap frame() {
        View root = screen();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, root == activity.getWindow().getDecorView() ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }
}
