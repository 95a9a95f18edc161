/*
 * Installs a process-wide uncaught-exception handler that turns a crash into a readable report and
 * shows it on its own screen. When a crash comes in, the handler builds the report, starts this
 * activity with the text as an intent extra and then kills the process. The activity shows the
 * text in a scrolling monospace view, with buttons to copy it or to save it as a text file. Saving
 * tries the public Downloads folder first and falls back to the app's own external files folder.
 * The static showing flag keeps a crash on this screen from relaunching it.
 */
package com.obtevan.myandroidauto

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.io.File

/**
 * Shows a crash report you can READ and SAVE — no adb/logcat needed.
 */
class CrashActivity : Activity() {

    /**
     * Holds the report text; stays empty when the intent has no extra, so copy and save still work
     * and write an empty file.
     */
    private var report = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Once this screen is up in the current process, any later uncaught exception goes to the
        // previous handler instead of opening the screen again.
        showing = true
        report = intent.getStringExtra(TEXT).orEmpty()

        // Converts 16dp to pixels; for example, a density of 2.0 gives 32 px on every side.
        val padding = (16 * resources.displayMetrics.density).toInt()
        val body = TextView(this).apply {
            typeface = Typeface.MONOSPACE
            textSize = 14f
            setTextColor(0xFFFFFFFF.toInt())
            setTextIsSelectable(true)
            setPadding(padding, padding, padding, padding)
            text = report
        }

        val buttons = LinearLayout(this)
        buttons.addView(Button(this).apply {
            setText(android.R.string.copy)
            setOnClickListener {
                getSystemService(ClipboardManager::class.java)
                    .setPrimaryClip(ClipData.newPlainText("myCarConnect crash", report))
                Toast.makeText(this@CrashActivity, "Copied", Toast.LENGTH_SHORT).show()
            }
        })
        buttons.addView(Button(this).apply {
            text = "Save as text file"
            setOnClickListener { saveAsked() }
        })

        val scroll = ScrollView(this).apply { addView(body) }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFF000000.toInt())
            addView(buttons)
            // Width -1 means match parent; zero height with weight 1 lets the scroll view take all
            // the height the button row leaves.
            addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        }
        setContentView(root)
    }

    private fun saveAsked() {
        // Only versions before Q need the runtime write permission, because only that path writes
        // straight into the public Downloads directory.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), ASK_STORAGE)
        } else {
            save()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Saves whatever the grant result is; if the Downloads write fails, save falls back to the
        // app folder.
        if (requestCode == ASK_STORAGE) save()
    }

    private fun save() {
        // A null from the Downloads attempt, caused by an exception or a failed insert, moves on
        // to the app folder; the toast reports failure only when both return null.
        val whereTo = saveToDownload() ?: saveToOwnFolder()
        Toast.makeText(
            this,
            if (whereTo != null) "Saved: $whereTo" else "Could not save the file",
            Toast.LENGTH_LONG,
        ).show()
    }

    /** A file you can open from any file manager. */
    private fun saveToDownload(): String? = try {
        // Before Q, writes a File directly and returns its absolute path; from Q on, inserts a
        // MediaStore Downloads row and writes through its content URI.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            dir.mkdirs()
            File(dir, FILE).also { it.writeText(report) }.absolutePath
        } else {
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, FILE)
                put(MediaStore.Downloads.MIME_TYPE, "text/plain")
                put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            }
            // If insert returns null, let is skipped and the result is null, which triggers the
            // fallback.
            contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)?.let { uri ->
                contentResolver.openOutputStream(uri)?.use { it.write(report.toByteArray()) }
                "Download/$FILE"
            }
        }
    } catch (e: Exception) {
        null
    }

    private fun saveToOwnFolder(): String? = try {
        // getExternalFilesDir can return null when external storage is unavailable; that gives
        // null here.
        getExternalFilesDir(null)?.let { dir ->
            File(dir, FILE).also { it.writeText(report) }.absolutePath
        }
    } catch (e: Exception) {
        null
    }

    companion object {
        private const val TEXT = "text"
        private const val FILE = "myCarConnect-phone-unit-crash.txt"
        private const val ASK_STORAGE = 1
        /** Cap on the report text passed in the intent. */
        private const val MAX_CHARS = 20_000

        /** Set once the crash screen is up; later crashes go to the previous handler. */
        @Volatile private var showing = false

        fun install(app: Application) {
            // Captured before replacing the handler so that crashes this handler does not handle
            // can still be passed on.
            val previous = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler { thread, error ->
                try {
                    if (!showing) {
                        val text = buildString {
                            appendLine("com.mycarconnect.phone 1.33")
                            appendLine("Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT}), " +
                                "${Build.MANUFACTURER} ${Build.MODEL}")
                            appendLine()
                            appendLine("crash in ${thread.name}:")
                            append(Log.getStackTraceString(error))
                        }
                        // Starting from the Application context needs NEW_TASK; CLEAR_TASK removes
                        // the existing task so only the crash screen remains.
                        app.startActivity(
                            Intent(app, CrashActivity::class.java)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                .putExtra(TEXT, text.take(MAX_CHARS)),
                        )
                        // Ends the crashed process right after launching the screen; the return
                        // skips the previous handler.
                        android.os.Process.killProcess(android.os.Process.myPid())
                        return@setDefaultUncaughtExceptionHandler
                    }
                } catch (_: Throwable) {
                    // Fall through to the previous handler.
                }
                // Reached when the screen is already showing or when building or launching the
                // report threw.
                previous?.uncaughtException(thread, error)
            }
        }
    }
}
