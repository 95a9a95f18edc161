/*
 * The start command: runs the app under Robolectric (the host). Robolectric creates PhoneApp from the manifest; this
 * hosts the car link service as the system would, launches an activity (the manifest's launcher unless -Dactivity
 * names one, with -Dextras="k=v,k2:b=true"), prints the texts on screen, writes target/start-N.png, and follows -Dsteps,
 * separated by ';':
 *   tap:TEXT_OR_ID  hold:TEXT_OR_ID  type:ID_OR_HINT=TEXT (type:=TEXT: the only field; TEXT @code:EMAIL: the code the
 *   web stand-in mailed)  back  wait:MS  png  scroll  toast  open:CLASS  view:URI  result:URI (answers the last
 *   request for a result, as a picker would)  browser (the last page opened outside the app, allowed on the web
 *   stand-in, and its redirect back into the app)
 *   car  carpress:TITLE  cartype:TEXT (the car app's session and its template: CarHost)  gps:LAT,LON (a GPS fix)
 * Before the launch: -Dprefs="FILE/KEY=TEXT,FILE/KEY:i=5,FILE/KEY:b=true", -Dstandin.obd=PORT (0 = free) starts the
 * ELM327 stand-in, -Dmedia=1 puts songs in MediaStore and a document folder on the phone (MusicTesting).
 * Not part of the test suite (its name does not end in Test); see the README.
 */
package com.obtevan.myandroidauto;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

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
    private int shots;
    private CarHost car;

    @Test
    public void start() throws Exception {
        AccountTesting.startWeb();
        trapExit();
        for (String pref : System.getProperty("prefs", "").split(",")) if (pref.contains("=")) pref(pref);
        if (!System.getProperty("standin.obd", "").isEmpty()) {
            System.out.println("ELM327 stand-in at " + standin.obd.Elm327StandIn.start(Integer.parseInt(System.getProperty("standin.obd"))).target());
        }
        if (!System.getProperty("media", "").isEmpty()) MusicTesting.installMedia();
        // The car link is bound by most screens: host it as the system would, so they bind to the real service.
        ServiceController<CarLinkService> link = Robolectric.buildService(CarLinkService.class).create().startCommand(0, 1);
        services.add(link);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CarLinkService.class), link.get().onBind(new Intent()));
        String name = System.getProperty("activity", "");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (name.isEmpty()) {
            intent.addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            name = app.getPackageManager().queryIntentActivities(intent, 0).get(0).activityInfo.name;
        }
        for (String pair : System.getProperty("extras", "").split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).endsWith(":b")) intent.putExtra(pair.substring(0, eq - 2), Boolean.parseBoolean(pair.substring(eq + 1)));
            else if (eq > 0) intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
        }
        open(intent.setComponent(new ComponentName(app, qualify(name))));
        idle(1000);
        follow();
        show();
        for (String step : System.getProperty("steps", "").split(";")) {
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
                    case "back": back(); break;
                    case "wait": idle(Long.parseLong(arg)); break;
                    case "png": png(); continue;
                    case "scroll": scroll(screen()); idle(0); break;
                    case "toast": System.out.println("toast: " + ShadowToast.getTextOfLatestToast()); continue;
                    case "open": open(new Intent().setComponent(new ComponentName(app, qualify(arg)))); break;
                    case "view": view(Uri.parse(arg)); break;
                    case "result": result(Uri.parse(arg)); break;
                    case "browser": browser(); break;
                    case "car": if (car == null) car = CarHost.open(); car.print(); continue;
                    case "carpress": car.press(arg); car.print(); continue;
                    case "cartype": car.type(arg); car.print(); continue;
                    case "gps": CarHost.gps(arg); break;
                    default: throw new IllegalArgumentException("unknown step " + step);
                }
            } catch (RuntimeException e) {
                if (!exited(e)) throw e;
                System.out.println("(the app ended its process to restart)");
            }
            follow();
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
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            if (service.getComponent() == null || service.getComponent().getClassName().equals(CarLinkService.class.getName())) continue;
            // A running service gets the new command; one that stopped itself is created again.
            ServiceController<? extends Service> running = null;
            for (ServiceController<? extends Service> s : services) {
                if (s.get().getClass().getName().equals(service.getComponent().getClassName()) && !shadowOf(s.get()).isStoppedBySelf()) running = s;
            }
            if (running != null) {
                running.withIntent(service).startCommand(0, services.size() + 1);
                continue;
            }
            Class<? extends Service> cls = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
            services.add(Robolectric.buildService(cls, service).create().startCommand(0, services.size() + 1));
            System.out.println("service started: " + cls.getSimpleName());
        }
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next == null) next = shadowOf(activity).getNextStartedActivity();
        if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) open(next);
        else if (next != null) {
            outside = Intent.ACTION_CHOOSER.equals(next.getAction()) && next.getParcelableExtra(Intent.EXTRA_INTENT) != null ? next.getParcelableExtra(Intent.EXTRA_INTENT) : next;
            System.out.println("started outside the app: " + next);
        }
        if (activity.isFinishing()) {
            System.out.println("(" + activity.getClass().getSimpleName() + " finished)");
            stack.removeIf(c -> c.get().isFinishing());
            if (!stack.isEmpty()) activity = stack.get(stack.size() - 1).restart().resume().get();
        }
    }

    private View screen() {
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) return popup.getContentView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) return dialog.getWindow().getDecorView();
        return activity.getWindow().getDecorView();
    }

    private void idle(long ms) throws InterruptedException {
        Looper main = Looper.getMainLooper();
        long end = System.currentTimeMillis() + ms;
        do {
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

    private void type(String arg) throws Exception {
        int eq = arg.indexOf('=');
        String text = arg.substring(eq + 1);
        if (text.startsWith("@code:")) text = AccountTesting.codeFor(text.substring(6));
        EditText field = eq == 0 ? only(screen()) : (EditText) need(arg.substring(0, eq));
        if (field == null) throw new IllegalStateException("no field on screen");
        field.setText(text);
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
            if (t != null && t.length() > 0) System.out.println(indent + (id != null ? id + ": " : "") + t);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), indent);
        }
    }

    private void png() throws Exception {
        View root = screen();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, root == activity.getWindow().getDecorView() ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/start-" + (++shots) + ".png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("wrote " + out);
    }
}
