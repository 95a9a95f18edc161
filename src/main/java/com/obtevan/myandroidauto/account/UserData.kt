package com.obtevan.myandroidauto.account

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Everything one user owns on this device, read out as a single document and
 * written back as one.
 */
object UserData {
    /** The preferences files that make up the own data. */
    private val PREFS = listOf(
        "carsession",
        "clock", "dropbox", "music_ui",
        "nav", "notices", "obd", "playlists",
        "trips", "tripsync",
        "video"
    )

    /** Own-data files kept directly under filesDir. */
    private val FILES = listOf("trips.json")

    /** A guest's data is set aside in this file. */
    private const val GUEST = "guest-data.json"

    /**
     * The current own data as one document. Each value is tagged with its
     * type, so it is written back as the same type.
     */
    fun snapshot(context: Context): JSONObject {
        val data = JSONObject()
        for (name in PREFS) {
            val all = context.getSharedPreferences(name, Context.MODE_PRIVATE).all
            if (all.isEmpty()) continue
            val file = JSONObject()
            for ((key, value) in all) {
                // Each value becomes a tagged pair, e.g. true is stored as ["b", true]. Floats are
                // stored as doubles. Types without a tag skip the key.
                file.put(key, when (value) {
                    is Boolean -> JSONArray().put("b").put(value)
                    is Int -> JSONArray().put("i").put(value)
                    is Long -> JSONArray().put("l").put(value)
                    is Float -> JSONArray().put("f").put(value.toDouble())
                    is String -> JSONArray().put("s").put(value)
                    is Set<*> -> JSONArray().put("set").put(JSONArray(value.map { "$it" }))
                    else -> continue
                })
            }
            data.put(name, file)
        }
        val files = JSONObject()
        for (name in FILES) {
            // A missing file is left out, not stored as empty text.
            files.put(name, File(context.filesDir, name).takeIf { it.exists() }?.readText() ?: continue)
        }
        return JSONObject()
            .put("version", 1)
            .put("prefs", data)
            .put("files", files)
    }

    /** No own data on this device. */
    fun clear(context: Context) {
        for (name in PREFS) {
            context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit()
        }
        for (name in FILES) File(context.filesDir, name).delete()
    }

    /** Replaces every own-data file with what the given document holds. */
    fun restore(context: Context, data: JSONObject) {
        // Clears first, so keys missing from the document do not survive.
        clear(context)
        val prefs = data.optJSONObject("prefs") ?: JSONObject()
        for (name in prefs.keys()) {
            // Only listed preference files are written. Other names in the document are ignored.
            if (name !in PREFS) continue
            val file = prefs.getJSONObject(name)
            val edit = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit()
            for (key in file.keys()) {
                // Values that are not arrays, and unknown tags, are skipped.
                val value = file.optJSONArray(key) ?: continue
                when (value.optString(0)) {
                    "b" -> edit.putBoolean(key, value.optBoolean(1))
                    "i" -> edit.putInt(key, value.optInt(1))
                    "l" -> edit.putLong(key, value.optLong(1))
                    "f" -> edit.putFloat(key, value.optDouble(1).toFloat())
                    "s" -> edit.putString(key, value.optString(1))
                    "set" -> {
                        val members = value.optJSONArray(1)
                        // A missing member list restores as an empty set.
                        edit.putStringSet(key, if (members == null) emptySet()
                        else (0 until members.length()).map { members.optString(it) }.toSet())
                    }
                }
            }
            edit.commit()
        }
        val files = data.optJSONObject("files") ?: JSONObject()
        for (name in files.keys()) {
            // Only listed file names are written, so the document cannot choose other paths.
            if (name !in FILES) continue
            File(context.filesDir, name).writeText(files.optString(name))
        }
    }

    /** Writes the current own data to the guest file. */
    fun keepGuestData(context: Context) {
        File(context.filesDir, GUEST).writeText(snapshot(context).toString())
    }

    /**
     * Puts the kept guest data back, or clears the own data when none was
     * kept, then deletes the guest file.
     */
    fun restoreGuestData(context: Context) {
        val kept = File(context.filesDir, GUEST)
        // A missing or unreadable guest file counts as none, so the own data is cleared.
        val data = try { if (kept.exists()) JSONObject(kept.readText()) else null } catch (e: Exception) { null }
        if (data != null) restore(context, data) else clear(context)
        kept.delete()
    }

    /**
     * Sends the current data under the saved token. The call blocks, so it
     * must never run on the main thread.
     */
    fun upload(context: Context) {
        val token = Account.token(context)
        if (token.isEmpty()) return
        Account.call("put", JSONObject().put("token", token).put("data", snapshot(context)))
        // "account" is not in PREFS, so this timestamp never becomes part of the snapshot. It is
        // only reached if call did not throw.
        context.getSharedPreferences("account", Context.MODE_PRIVATE).edit()
            .putLong("uploadedAt", System.currentTimeMillis()).apply()
    }

    /**
     * Uploads on a background thread, at most once every three minutes.
     */
    fun uploadSoon(context: Context) {
        val app = context.applicationContext
        val uploadedAt = app.getSharedPreferences("account", Context.MODE_PRIVATE)
            .getLong("uploadedAt", 0)
        // 3 * 60 * 1000 = 180000 ms. A failed upload sets no timestamp, so the next call tries
        // again.
        if (System.currentTimeMillis() - uploadedAt < 3 * 60 * 1000) return
        // Uses the application context so the thread holds no shorter-lived context. Failures are
        // dropped.
        Thread { try { upload(app) } catch (e: Exception) {} }.start()
    }
}
