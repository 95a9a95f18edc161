/*
 * Shows a browsable media tree as a list, driven by a stack of (id, title) pairs whose top entry,
 * or a search path built from the search box, picks what gets loaded. refreshContent hands the
 * chosen id to a CacheDownloader on AsyncScheduler with a ResultHandler, and lastLoadedId stops
 * the same id from loading twice; clearing it to null is how every other path forces a reload.
 * handleItemClick checks special ids in item JSON first, then falls back to browsing deeper or
 * starting playback. The stack is saved to the "music_ui" preferences and restored in onCreate.
 */
package com.obtevan.myandroidauto

import app.media.AsyncScheduler
import app.ui.ActionClickListener3
import app.ui.ActionTextWatcher
import app.ui.ActivityAction
import app.ui.CarLinkBindingActivity
import app.ui.ActivityCallback
import app.ui.BackgroundTask
import com.obtevan.myandroidauto.Io
import app.ui.ItemAdapter
import app.ui.ListItem
import app.ui.NavItemClickListener
import app.ui.RemovalTask
import app.ui.SaveItemAction
import app.ui.ResultHandler
import app.ui.CacheDownloader
import app.ui.SuppressLongClickListener
import app.ui.YoutubeLinkHandler
import app.runnables.DispatchRunnable
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

class MusicActivity : CarLinkBindingActivity() {

    lateinit var titleView: TextView
    lateinit var statusView: TextView
    lateinit var listView: ListView
    lateinit var searchBox: EditText
    /**
     * refreshContent returns early when the target id equals this value, so callers set it to null
     * to force a new load.
     */
    @JvmField var lastLoadedId: String? = null  // id of the list currently shown
    var youtubeChecked = false  // the youtube check runs only once
    val dispatchRunnable = DispatchRunnable(9, this)
    /**
     * The bottom entry is always ("root", title), pushed in onCreate, and navigateBack never pops
     * it.
     */
    val navStack = ArrayList<Pair<String, String>>()  // id → title breadcrumb

    override fun onConnected() {}

    override fun onReady() {
        refreshContent()
    }

    fun showInputDialog(title: String, initial: String, onOk: (String) -> Any?) {
        val input = EditText(this).apply { setSingleLine(); setText(initial) }
        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(title)
            .setView(input)
            .setPositiveButton(android.R.string.ok) { _, _ -> onOk(input.text.toString()) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * A non-empty search box takes priority: back only clears the text and leaves the stack alone;
     * with only the root left it finishes the activity.
     */
    fun navigateBack() {
        if (searchBox.text.isNotEmpty()) {
            searchBox.text.clear()
            return
        }
        if (navStack.size <= 1) {
            finish()
            return
        }
        navStack.removeAt(navStack.size - 1)
        // Nulled so the new top id loads even if it happens to match the one just shown.
        lastLoadedId = null
        refreshContent()
    }

    fun showConfirmDialog(message: String, onOk: () -> Any?) {
        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { _, _ -> onOk() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * With query "a b" the target becomes ("search/a%20b", media_play_any title); with an empty
     * query it is the top of navStack. Without a session nothing happens and lastLoadedId stays
     * unchanged.
     */
    fun refreshContent() {
        val client = linkState ?: return
        val q = searchBox.text.toString().trim()
        val root = if (q.isEmpty()) navStack.last()
                   else Pair("search/${Uri.encode(q)}", getString(R.string.media_play_any))
        val parentId = root.first
        val titleText = root.second
        if (lastLoadedId == parentId) return
        lastLoadedId = parentId

        // persist navigation breadcrumb
        if (q.isEmpty()) {
            // Stored as nested arrays, e.g. [["root","Media"],["youtube","YouTube"]], which
            // onCreate parses back; search paths are never in navStack, so they are never saved.
            val arr = org.json.JSONArray()
            navStack.forEach { arr.put(org.json.JSONArray().put(it.first).put(it.second)) }
            getSharedPreferences("music_ui", MODE_PRIVATE)
                .edit().putString("stack", arr.toString()).apply()
        }
        titleView.text = titleText
        // The add button is shown only while the target id is exactly "youtube".
        val showAdd = parentId == "youtube"
        findViewById<View>(R.id.youtube_fab).visibility =
            if (showAdd) View.VISIBLE else View.GONE

        // run the youtube check only once
        if (showAdd && !youtubeChecked) {
            // Set before launching, and never reset here, so later visits to "youtube" skip the
            // check.
            youtubeChecked = true
            AsyncScheduler.launch(Io.run(ActivityAction(2, this)), this, YoutubeLinkHandler(this, 0))
        }

        // a youtube link or video id in the search box becomes a single playable item
        val videoId = Regex("""(?:[?&]v=|youtu\.be/|/shorts/|/embed/|/live/|/v/)([A-Za-z0-9_-]{11})""")
            .find(q.trim())?.groupValues?.get(1)
            ?: q.trim().takeIf { Regex("[A-Za-z0-9_-]{11}").matches(it) }
        // For "youtu.be/abcDEF12345" the regex captures "abcDEF12345"; a bare 11-character id also
        // passes the fallback, but the query must still contain "youtu", so an id typed alone does
        // not trigger this branch.
        if (q.isNotEmpty() && videoId != null && q.contains("youtu", ignoreCase = true)) {
            statusView.visibility = View.GONE
            findViewById<View>(R.id.list_progress).visibility = View.GONE
            val label = getString(R.string.youtube_play_url)
            // The one synthetic item gets id "yt|<videoId>" and playable true, and it is shown
            // without any background load.
            val json = org.json.JSONObject()
                .put("id", "yt|$videoId").put("playable", true)
            val items = listOf<ListItem>(
                ListItem(label, q, R.drawable.ic_audio, json, null))
            listView.adapter = ItemAdapter(this, items)
            listView.onItemClickListener = NavItemClickListener(this, items[0], 3)
            // Long press is suppressed on the synthetic item.
            listView.onItemLongClickListener = SuppressLongClickListener()
            return
        }
        // The list is emptied and the loading status shown before the async load, so old rows
        // never stay visible under the new title.
        statusView.visibility = View.VISIBLE
        statusView.text = getString(R.string.loading)
        val progress = findViewById<View>(R.id.list_progress)
        progress.visibility = View.VISIBLE
        listView.adapter = ItemAdapter(this, emptyList<ListItem>())
        AsyncScheduler.launch(Io.run(CacheDownloader(client, parentId, 0)), this, ResultHandler(this, parentId, progress, 2))
    }

    /**
     * Exact special ids are tested first, then the dropbox prefixes, then the browsable and
     * playable flags; an item with neither flag does nothing.
     */
    fun handleItemClick(item: ListItem) {
        val client = linkState ?: return
        if (item.json.optString("id") == "youtube|paste") {
            // Uses the first clipboard item as text, or an empty string when the clip is missing
            // or empty.
            val clip = (getSystemService(CLIPBOARD_SERVICE) as android.content.ClipboardManager)
                .primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)
                ?.coerceToText(this)?.toString().orEmpty()
            val videoId = Regex("""(?:[?&]v=|youtu\.be/|/shorts/|/embed/|/live/|/v/)([A-Za-z0-9_-]{11})""")
                .find(clip.trim())?.groupValues?.get(1)
                ?: clip.trim().takeIf { Regex("[A-Za-z0-9_-]{11}").matches(it) }
            // The dialog is prefilled with the clipboard text only when a video id can be found in
            // it; otherwise it opens blank.
            showInputDialog(getString(R.string.youtube_enter_url), if (videoId != null) clip.trim() else "", YoutubeLinkHandler(this, 1))
            return
        }
        if (item.json.optString("id") == "radio|add") {
            showInputDialog(getString(R.string.radio_station), "") { name -> showInputDialog(getString(R.string.radio_add), "", SaveItemAction(client, name, this)) }
            return
        }
        if (item.json.optString("id") == "playlists|new") {
            showInputDialog(getString(R.string.playlist_new), "") { name -> if (client.playlistStore.create(name)) reload(this) else Toast.makeText(this, R.string.playlist_rejected, Toast.LENGTH_SHORT).show() }
            return
        }
        if (item.json.optString("id") == "docs|pick") {
            // The persistable-grant flag lets onActivityResult keep read access to the picked tree
            // after restarts.
            val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(flags)
            try {
                @Suppress("DEPRECATION")
                startActivityForResult(intent, 41)
            } catch (exception: Exception) {
                // Reached when no app can handle the tree picker intent.
                Toast.makeText(this, R.string.docs_no_picker, Toast.LENGTH_LONG).show()
            }
            return
        }
        if (item.json.optString("id") == "dropbox|key") {
            showInputDialog(getString(R.string.dropbox_enter_key), "") { key -> client.dropboxStore.prefs.edit().putString("appkey", key.trim()).apply(); reload(this) }
            return
        }
        if (item.json.optString("id") == "dropbox|login") {
            try {
                startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse(client.dropboxStore.buildAuthUrl())))
            } catch (exception: Exception) {
                Toast.makeText(this, R.string.dropbox_no_browser, Toast.LENGTH_LONG).show()
            }
            return
        }
        // keep a dropbox folder
        if (item.json.optString("id").startsWith("dropbox|keep|")) {
            // The rest of the id is a URI-encoded path, e.g. "dropbox|keep|%2FMusic" gives
            // "/Music".
            val path = item.json.optString("id")
                .removePrefix("dropbox|keep|").let(Uri::decode)
            Toast.makeText(this, R.string.dropbox_keep_started, Toast.LENGTH_SHORT).show()
            AsyncScheduler.launch(Io.run(CacheDownloader(client, path, 1)), this, YoutubeLinkHandler(this, 2))
            return
        }
        // confirm before un-keeping a dropbox folder
        if (item.json.optString("id").startsWith("dropbox|unkeep|")) {
            val path = item.json.optString("id")
                .removePrefix("dropbox|unkeep|").let(Uri::decode)
            showConfirmDialog(getString(R.string.dropbox_unkeep_confirm), RemovalTask(client, path, this, 2))
            return
        }
        // use the folder as the dropbox home
        if (item.json.optString("id").startsWith("dropbox|home|")) {
            val path = item.json.optString("id")
                .removePrefix("dropbox|home|").let(Uri::decode)
            client.dropboxStore.prefs.edit().putString("home", path).apply()
            // pop back to the dropbox root
            while (navStack.size > 1 && navStack.last().first != "dropbox") {
                navStack.removeAt(navStack.size - 1)
            }
            lastLoadedId = null   // force a fresh load
            refreshContent()
            return
        }
        if (item.json.optString("id") == "dropbox|logout") {
            // clear everything but the home folder and the app key
            val prefs = client.dropboxStore.prefs
            // A null app key is written back as null, which SharedPreferences treats as removing
            // that key.
            val home = prefs.getString("home", "") ?: ""
            val appKey = prefs.getString("appkey", null)
            prefs.edit().clear().putString("home", home).putString("appkey", appKey).apply()
            lastLoadedId = null   // force a fresh load
            refreshContent()
            return
        }
        if (item.json.optBoolean("browsable")) {
            // The pushed id becomes the new top, so refreshContent loads it because it differs
            // from the shown id.
            navStack.add(Pair<String, String>(item.json.optString("id"), item.json.optString("title")))
            searchBox.text.clear()
            refreshContent()
        } else if (item.json.optBoolean("playable")) {
            // The session is marked active before the playback task is launched.
            client.markActivity()
            AsyncScheduler.launch(Io.run(BackgroundTask(client, item.json, 4)), this, ActivityCallback(this, item, 2))
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val treeUri = data?.data
        // Handles only the tree picker launched with request code 41, and only when it returned a
        // URI.
        if (requestCode == 41 && resultCode == RESULT_OK && treeUri != null) {
            contentResolver.takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            val docId = DocumentsContract.getTreeDocumentId(treeUri)
            // "primary:Music/Rock" gives "Rock"; "primary:Music" gives "Music"; "primary:" gives
            // an empty name, which is stored as "Folder".
            val name = docId.substringAfterLast('/').substringAfterLast(':')
            getSharedPreferences("docfolder", MODE_PRIVATE).edit()
                .putString("tree", treeUri.toString())
                .putString("name", if (name.isEmpty()) "Folder" else name)
                .apply()
            // The folder list may now differ, so the current id is reloaded.
            lastLoadedId = null
            refreshContent()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_music)
        AsyncScheduler.setupWindow(this, true)
        titleView = findViewById(R.id.title)
        statusView = findViewById(R.id.status)
        listView = findViewById(R.id.list)
        searchBox = findViewById(R.id.search_box)

        // All three buttons share ActionClickListener3 and are told apart by the second argument.
        searchBox.addTextChangedListener(ActionTextWatcher(0, this))

        findViewById<View>(R.id.back_view).setOnClickListener(ActionClickListener3(this, 0))
        findViewById<View>(R.id.playlist_add).setOnClickListener(ActionClickListener3(this, 1))
        findViewById<View>(R.id.youtube_fab).setOnClickListener(ActionClickListener3(this, 2))

        for (id in listOf(R.id.playlist_add, R.id.youtube_fab)) {
            val view = findViewById<View>(id)
            view.tooltipText = view.contentDescription
        }

        // The root is pushed before the restore, and saved "root" entries are skipped so it
        // appears only once.
        navStack.add(Pair("root", getString(R.string.media_root)))
        // restore last navigation position
        try {
            val saved = getSharedPreferences("music_ui", MODE_PRIVATE)
                .getString("stack", "[]")
            val arr = org.json.JSONArray(saved)
            (0 until arr.length()).forEach { i ->
                val pair = arr.getJSONArray(i)
                val id = pair.getString(0)
                if (id != "root") navStack.add(Pair(id, pair.getString(1)))
            }
        } catch (_: Exception) {}
    }

    override fun onResume() {
        super.onResume()
        // force a fresh load
        if (lastLoadedId != null) {
            lastLoadedId = null
            refreshContent()
        }
    }

    override fun onBackPressed() {
        // Back goes through navigateBack, so it clears the search box or pops the stack before
        // finishing the activity.
        navigateBack()
    }

    companion object {
        // drops the shown id so the list is loaded again
        @JvmStatic
        fun reload(activity: MusicActivity) {
            activity.lastLoadedId = null
            activity.refreshContent()
        }
    }
}
