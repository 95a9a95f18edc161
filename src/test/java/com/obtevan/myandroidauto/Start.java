/*
 * The start command: runs the app under Robolectric (the host). Robolectric creates PhoneApp from the manifest;
 * this launches an activity (the manifest's launcher unless -Dactivity names one, with -Dextras="k=v,k2=v2"),
 * prints the texts on screen, writes target/start-N.png, and follows -Dsteps, separated by ';':
 *   tap:TEXT_OR_ID  type:ID=TEXT  back  wait:MS  png  open:CLASS
 *   car  carpress:TITLE  cartype:TEXT (the car app's session and its template: CarHost)  gps:LAT,LON (a GPS fix)
 * Not part of the test suite (its name does not end in Test); see the README.
 */
package com.obtevan.myandroidauto;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private Activity activity;
    private int shots;
    private CarHost car;

    @Test
    public void start() throws Exception {
        standin.web.WebStandIn.startAndInstall();
        String name = System.getProperty("activity", "");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (name.isEmpty()) {
            intent.addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
            name = found.get(0).activityInfo.name;
        }
        for (String pair : System.getProperty("extras", "").split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
        }
        open(intent.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), qualify(name))));
        show();
        for (String step : System.getProperty("steps", "").split(";")) {
            step = step.trim();
            if (step.isEmpty()) continue;
            System.out.println("> " + step);
            int colon = step.indexOf(':');
            String verb = colon < 0 ? step : step.substring(0, colon), arg = colon < 0 ? "" : step.substring(colon + 1);
            switch (verb) {
                case "tap": tap(arg); break;
                case "type": type(arg); break;
                case "back": back(); break;
                case "wait": idle(Long.parseLong(arg)); break;
                case "png": png(); continue;
                case "open": open(new Intent().setComponent(new ComponentName(RuntimeEnvironment.getApplication(), qualify(arg)))); break;
                case "car": if (car == null) car = CarHost.open(); car.print(); continue;
                case "carpress": car.press(arg); car.print(); continue;
                case "cartype": car.type(arg); car.print(); continue;
                case "gps": CarHost.gps(arg); break;
                default: throw new IllegalArgumentException("unknown step " + step);
            }
            follow();
            show();
        }
        png();
    }

    private static String qualify(String name) {
        return name.contains(".") && !name.startsWith(".") ? name : "com.obtevan.myandroidauto" + (name.startsWith(".") ? "" : ".") + name;
    }

    private void open(Intent intent) throws Exception {
        Class<?> cls = Class.forName(intent.getComponent().getClassName());
        activity = (Activity) Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup().get();
        idle(0);
    }

    /** An activity the last step started becomes the screen. */
    private void follow() throws Exception {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null) next = shadowOf(activity).getNextStartedActivity();
        if (next != null && next.getComponent() != null) open(next);
        else if (next != null) System.out.println("started outside the app: " + next);
        if (activity.isFinishing()) System.out.println("(activity finished)");
    }

    private View screen() {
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

    private void tap(String key) throws Exception {
        View v = need(key);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        idle(0);
    }

    private void type(String arg) throws Exception {
        int eq = arg.indexOf('=');
        ((EditText) need(arg.substring(0, eq))).setText(arg.substring(eq + 1));
        idle(0);
    }

    private void back() throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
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
