/*
 * Keeps named playlists as one JSON object in a single preference string, mapping each name to an
 * array of track objects. Every change loads the whole object, edits it in memory and writes it
 * all back through save. Tracks go through toJson and fromJson. The item id is not stored and
 * comes back as an empty string.
 */
package com.obtevan.myandroidauto.music

import android.content.Context
import android.content.SharedPreferences
import app.carlink.media.MediaItem
import org.json.JSONArray
import org.json.JSONObject

/**
 * Simple named playlists, stored as JSON in one SharedPreferences key.
 * Each track is stored as a [MediaItem].
 */
class Playlists(context: Context) {

    private val prefs = context.getSharedPreferences("playlists", Context.MODE_PRIVATE)

    /**
     * Names are sorted alphabetically, whatever order the JSON keys have.
     */
    fun names(): List<String> = load().keys().asSequence().toList().sorted()

    fun tracks(name: String): List<MediaItem> {
        val arr = load().optJSONArray(name) ?: return emptyList()
        return buildList { for (i in 0 until arr.length()) add(fromJson(arr.getJSONObject(i))) }
    }

    /**
     * Returns false and writes nothing when the name is blank or already exists.
     */
    fun create(name: String): Boolean {
        val all = load()
        if (name.isBlank() || all.has(name)) return false
        all.put(name, JSONArray())
        save(all)
        return true
    }

    fun delete(name: String) {
        val all = load()
        all.remove(name)
        save(all)
    }

    fun add(name: String, item: MediaItem): Boolean {
        val all = load()
        // Adding to a playlist that does not exist yet creates it.
        val arr = all.optJSONArray(name) ?: JSONArray().also { all.put(name, it) }
        // Don't add the same stream twice.
        for (i in 0 until arr.length()) {
            // Duplicates are judged by stream path alone, so two items with the same title but
            // different streams are both kept.
            if (arr.getJSONObject(i).optString("stream") == item.streamPath) return false
        }
        arr.put(toJson(item))
        save(all)
        return true
    }

    fun remove(name: String, index: Int) {
        val all = load()
        val arr = all.optJSONArray(name) ?: return
        // An index outside the array is ignored, though the object is still saved.
        if (index in 0 until arr.length()) arr.remove(index)
        save(all)
    }

    /**
     * A missing or unparseable stored value reads as no playlists, and the next save replaces it.
     */
    fun load(): JSONObject =
        try { JSONObject(prefs.getString("lists", "{}") ?: "{}") } catch (_: Exception) { JSONObject() }

    fun save(all: JSONObject) {
        // apply writes to disk in the background, but the in-memory value updates at once, so the
        // next load sees the change.
        prefs.edit().putString("lists", all.toString()).apply()
    }

    private fun toJson(item: MediaItem) = JSONObject()
        .put("title", item.title)
        .put("artist", item.artist)
        .put("album", item.album)
        .put("art", item.artPath ?: "")
        .put("stream", item.streamPath)
        .put("durationMs", item.durationMs)

    /**
     * Art saved as an empty string for a null path is turned back into null here.
     */
    private fun fromJson(j: JSONObject) = MediaItem(
        "",
        j.optString("title"),
        j.optString("artist"),
        j.optString("album"),
        j.optString("art").ifEmpty { null },
        j.optString("stream"),
        j.optLong("durationMs"),
    )
}
