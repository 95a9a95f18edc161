/*
 * The YouTube videos played through the app, kept as a history in the "video" preferences, and the
 * account server's URLs. history.php holds the signed-in account's video history (and, with
 * &list=trips, its trips); account.php and livedash.php sit beside it. The history syncs like the
 * trips: entries changed since the last send go up, with every removal as a tombstone
 * {id: removedAtMs}; the server's changes since its cursor come back, and the later edit wins.
 */
package com.obtevan.myandroidauto.video

import android.content.Context
import android.net.Uri
import android.util.Log
import com.obtevan.myandroidauto.Http
import com.obtevan.myandroidauto.account.Account
import org.json.JSONArray
import org.json.JSONObject

object YouTubeLinks {
    private const val PREFS = "video"

    /** The newest entries kept; older ones drop off the end. */
    private const val MAX_HISTORY = 200

    private val SYNC_LOCK = Any()

    /** What YouTube's oEmbed tells about a video. */
    class Details(val title: String, val author: String, val thumbnail: String)

    /** The server's history endpoint; account.php and livedash.php are its neighbours. */
    fun sharedHistoryUrl(): String = "https://carapp.example/api/history.php"

    /**
     * The signed-in account's history URL. It already carries a query (the account's token), so
     * callers append "&list=...". Empty for a guest: a guest's history stays on the phone.
     */
    @JvmStatic
    fun historyUrl(): String {
        val token = Account.currentToken
        return if (token.isEmpty()) "" else sharedHistoryUrl() + "?token=" + Uri.encode(token)
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The history, newest first: {"id" (video id), "link", "title", "updatedAt" (ms)}. */
    @JvmStatic
    fun getHistory(context: Context): ArrayList<JSONObject> {
        val list = ArrayList<JSONObject>()
        val array = try { JSONArray(prefs(context).getString("history", "[]")) } catch (e: Exception) { JSONArray() }
        for (i in 0 until array.length()) array.optJSONObject(i)?.let { list.add(it) }
        return list
    }

    @JvmStatic
    fun saveHistory(context: Context, history: List<*>) {
        prefs(context).edit().putString("history", JSONArray(history.take(MAX_HISTORY)).toString()).commit()
    }

    /** Removed video ids and when they were removed, sent to the server on every sync. */
    @JvmStatic
    fun getRemovedMap(context: Context): Map<String, Long> {
        val map = LinkedHashMap<String, Long>()
        val obj = try { JSONObject(prefs(context).getString("removed", "{}") ?: "{}") } catch (e: Exception) { JSONObject() }
        for (key in obj.keys()) map[key] = obj.optLong(key)
        return map
    }

    @JvmStatic
    fun saveRemoved(context: Context, removed: Map<*, *>) {
        prefs(context).edit().putString("removed", JSONObject(removed).toString()).commit()
    }

    /**
     * Puts a played video at the top of the history (once: an older entry for the same id goes),
     * takes back an earlier removal of it, and syncs.
     */
    fun remember(context: Context, videoId: String, link: String, title: String) {
        synchronized(SYNC_LOCK) {
            val history = getHistory(context).filter { it.optString("id") != videoId }.toMutableList()
            history.add(0, JSONObject().put("id", videoId).put("link", link).put("title", title)
                .put("updatedAt", System.currentTimeMillis()))
            saveHistory(context, history)
            val removed = getRemovedMap(context)
            if (videoId in removed) saveRemoved(context, removed - videoId)
        }
        startSync(context)
    }

    /** Syncs on a thread of its own; a failure is only logged and the next sync sends the same changes. */
    @JvmStatic
    fun startSync(context: Context) {
        val app = context.applicationContext
        Thread {
            try { sync(app) } catch (e: Exception) { Log.w("YouTubeLinks", "History sync failed: ${e.message}") }
        }.start()
    }

    /** One sync with the server. Blocks, so it must not run on the main thread. */
    fun sync(context: Context) {
        // A guest (no server URL) keeps the history on the phone only.
        val base = historyUrl().takeIf { it.isNotEmpty() } ?: return
        synchronized(SYNC_LOCK) {
            val prefs = prefs(context)
            // Another account starts from the beginning, so all of this history goes to it.
            if (prefs.getString("syncedFor", null) != Account.currentToken) {
                prefs.edit().putLong("sentUpTo", 0L).putLong("since", 0L)
                    .putString("syncedFor", Account.currentToken).commit()
            }
            val sentUpTo = prefs.getLong("sentUpTo", 0L)
            val sendTo = System.currentTimeMillis()
            val out = JSONArray()
            getHistory(context).forEach { if (it.optLong("updatedAt") > sentUpTo) out.put(it) }
            val request = JSONObject().put("since", prefs.getLong("since", 0L)).put("items", out)
                .put("removed", JSONObject(getRemovedMap(context)))
            val response = JSONObject(Http.post(base, request.toString(), "application/json"))
            val history = getHistory(context)
            // A removal on the server drops the entry unless it was played again after it.
            val serverRemoved = response.optJSONObject("removed") ?: JSONObject()
            history.removeAll { serverRemoved.has(it.optString("id")) &&
                    it.optLong("updatedAt") <= serverRemoved.optLong(it.optString("id")) }
            // A server entry is added when unknown and replaces a local one only when newer.
            val incoming = response.optJSONArray("items") ?: JSONArray()
            val removed = getRemovedMap(context)
            for (i in 0 until incoming.length()) {
                val item = incoming.optJSONObject(i) ?: continue
                val id = item.optString("id").takeIf { it.isNotEmpty() } ?: continue
                if ((removed[id] ?: -1L) >= item.optLong("updatedAt")) continue
                val index = history.indexOfFirst { it.optString("id") == id }
                if (index < 0) history.add(item)
                else if (history[index].optLong("updatedAt") < item.optLong("updatedAt")) history[index] = item
            }
            history.sortByDescending { it.optLong("updatedAt") }
            saveHistory(context, history)
            prefs.edit().putLong("sentUpTo", sendTo).putLong("since", response.optLong("now", 0L)).commit()
        }
    }
}
