/*
 * Handles the redirect from a Dropbox sign-in. It reads the "code" query parameter from the
 * launching intent's URI. With no code, it shows "error_description", else "error", else a string
 * resource in a long toast, and then finishes. With a code, it builds a BackgroundTask for a new
 * DropboxClient, runs it through BackgroundTasks.runInBackground, and passes the result to
 * AsyncScheduler.C along with an ActivityCallback for this activity.
 */
package com.obtevan.myandroidauto;

import kotlin.jvm.internal.Intrinsics;

import com.obtevan.myandroidauto.Io;
import app.ui.ActivityCallback;
import app.ui.BackgroundTask;

import app.automotive.DropboxClient;

import app.media.AsyncScheduler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

public final class DropboxAuthActivity extends Activity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String str = null;
        Uri data;
        // Each intent and data lookup is null-checked, so a launch without a URI ends in the
        // failure path with the fallback message.
        String queryParameter = (intent == null || (data = intent.getData()) == null) ? null : data.getQueryParameter("code");
        Intent intent2 = getIntent();
        Uri data2;
        String queryParameter2;
        if (intent2 != null && (data2 = intent2.getData()) != null
                && (queryParameter2 = data2.getQueryParameter("error_description")) != null) {
            str = queryParameter2;
        } else {
            Intent intent3 = getIntent();
            Uri uri;
            str = (intent3 == null || (uri = intent3.getData()) == null) ? null : uri.getQueryParameter("error");
        }
        // A present code always wins; any error parameters in the same URI are then ignored.
        if (queryParameter == null) {
            if (str == null) {
                str = getString(2131361949);
                Intrinsics.checkNotNullExpressionValue(str, "getString(...)");
            }
            Toast.makeText(this, str, 1).show();
            finish();
            return;
        }
        Context applicationContext = getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
        // The client is built on the application context rather than on this activity.
        final DropboxClient dropboxClient = new DropboxClient(applicationContext);
        AsyncScheduler.execute(Io.run(new BackgroundTask(dropboxClient, queryParameter, 0)), this, new ActivityCallback(this, dropboxClient, 1));
    }
}
