/*
 * Shows the log text returned by CarLog in a scrolling text view and wires three buttons.
 * showLog fills the text and substitutes a string resource when p_2.Y accepts the log. It then
 * posts a scroll task to the scroll view's queue, so the task runs after setText has returned.
 */
package com.obtevan.myandroidauto;

import app.runnables.DispatchRunnable;

import app.ui.CarLogClickHandler;
import app.ui.MultiClickListener;

import com.obtevan.myandroidauto.carlink.CarLog;

import kotlin.text.StringsKt;

import app.media.AsyncScheduler;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

public final class CarLogActivity extends Activity {

    /**
     * Static and taking the views as arguments, so it can be called again with the same text and
     * scroll views from outside onCreate.
     */
    public static final void showLog(CarLogActivity activity, TextView logText, ScrollView scrollView) {
        String str;
        CarLog obj = CarLog.INSTANCE;
        String log = obj.read(activity);
        if (StringsKt.isBlank(log)) {
            str = activity.getString(2131361874);
        } else {
            str = log;
        }
        logText.setText(str);
        scrollView.post(new DispatchRunnable(8, scrollView));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131296256);
        AsyncScheduler.attachHeader(this, true);
        TextView textView = (TextView) findViewById(2131165332);
        ScrollView scrollView = (ScrollView) findViewById(2131165331);
        showLog(this, textView, scrollView);
        // A single CarLogClickHandler class serves two buttons, told apart by the argument 0 or 1.
        // The third listener also receives the text and scroll views.
        findViewById(2131165245).setOnClickListener(new CarLogClickHandler(this, 0));
        findViewById(2131165421).setOnClickListener(new CarLogClickHandler(this, 1));
        findViewById(2131165265).setOnClickListener(new MultiClickListener(this, textView, scrollView, 0));
    }
}
