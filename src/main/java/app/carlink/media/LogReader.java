/*
 * Returns the text of car-log.txt from the app's files directory, or an empty string when the file
 * is missing or reading yields null. The method is synchronized on the shared instance.
 */
package app.carlink.media;

import android.content.Context;

import java.io.File;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

public final class LogReader {
    public static final LogReader INSTANCE = new LogReader();

    public final synchronized String readLog(Context context) {
        File file;
        String text;
        file = new File(context.getFilesDir(), "car-log.txt");
        if (!file.exists()) {
            file = null;
        }
        text = file == null ? null : FilesKt.readText(file, Charsets.UTF_8);
        return text == null ? "" : text;
    }
}
