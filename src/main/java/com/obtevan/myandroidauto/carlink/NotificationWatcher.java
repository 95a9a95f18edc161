/*
 * Listens for notifications posted by other apps and keeps only the newest message-like one, as a
 * JSON string under "latest" in the "notices" preferences; each accepted post overwrites the last.
 * Title and text come from the notification extras, blank pairs and other categories are dropped,
 * and the app label is looked up for display.
 */
package com.obtevan.myandroidauto.carlink;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.Arrays;

/**
 * Stores the latest message-like notification from other apps in the
 * "notices" preferences.
 */
public final class NotificationWatcher extends NotificationListenerService {
    public static final int DEFAULT_VALUE = 0;


    @Override
    public final void onNotificationPosted(StatusBarNotification sbn) {
        try {
            // Skip our own notifications and ongoing ones.
            if (Intrinsics.areEqual(sbn.getPackageName(), getPackageName()) || sbn.isOngoing()) {
                return;
            }
            Bundle bundle = sbn.getNotification().extras;
            if (bundle != null) {
                CharSequence charSequence = bundle.getCharSequence("android.title");
                // A null title or text becomes an empty string, so the blank check below and the
                // JSON fields never see null.
                String title = charSequence != null ? charSequence.toString() : null;
                if (title == null) {
                    title = "";
                }
                CharSequence charSequence2 = bundle.getCharSequence("android.text");
                String rawText = charSequence2 != null ? charSequence2.toString() : null;
                String text = rawText != null ? rawText : "";
                // A notification is kept if either its title or its text has non-blank content.
                if (StringsKt.isBlank(title) && StringsKt.isBlank(text)) {
                    return;
                }
                // Only message-like categories, or notifications without a category.
                String category = sbn.getNotification().category;
                // Any other category returns without touching the stored notice.
                if (category == null || Arrays.asList(new String[]{"msg", "call", "email", "social"}).contains(category)) {
                    String appName;
                    // Readable app name rather than the package id.
                    try {
                        PackageManager packageManager = getPackageManager();
                        appName = packageManager.getApplicationLabel(packageManager.getApplicationInfo(sbn.getPackageName(), 0)).toString();
                    } catch (Exception e) {
                        // If the package info can't be read, the package id is stored in place of
                        // the label.
                        appName = sbn.getPackageName();
                    }
                    // Stored fields: the app label, the title, the text passed through
                    // StringsKt.take with 120, and the wall-clock time in milliseconds;
                    // apply() writes asynchronously.
                    getSharedPreferences("notices", 0).edit().putString("latest", new JSONObject().put("app", appName).put("title", title).put("text", StringsKt.take(text, 120)).put("at", System.currentTimeMillis()).toString()).apply();
                }
            }
        } catch (Throwable th) {
            // JSONObject.put declares JSONException, so the catch routes every throwable through
            // sneakyThrow, which rethrows it unchanged.
            throw sneakyThrow(th);
        }
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
