package com.obtevan.myandroidauto.carlink

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** A small rolling log of what happened during car links, kept on the
 *  phone and trimmed to the last [MAX_LINES] lines. */
object CarLog {

    private const val MAX_LINES = 2000

    private fun file(context: Context) = File(context.filesDir, "car-log.txt")

    @Synchronized
    fun append(context: Context, from: String, level: String, text: String) {
        val time = SimpleDateFormat("dd MMM HH:mm:ss", Locale.US).format(Date())
        // Newlines become spaces so each entry stays one line and the line-based trim below counts
        // entries; text is cut to 500 characters.
        val line = "$time  $from  $level  ${text.replace('\n', ' ').take(500)}"
        val f = file(context)
        val lines = (if (f.exists()) f.readLines() else emptyList()) + line
        // The whole file is rewritten on every append, keeping only the newest MAX_LINES lines.
        f.writeText(lines.takeLast(MAX_LINES).joinToString("\n"))
    }

    @Synchronized
    fun read(context: Context): String =
        file(context).let { if (it.exists()) it.readText() else "" }

    @Synchronized
    fun clear(context: Context) {
        file(context).delete()
    }
}
