/*
 * A long-press listener for the music list (kind 0) and the trips list (any other kind), which
 * always returns true so the press is consumed. For music items it reads the item's JSON id and
 * flags, then shows one confirm dialog or action menu. The chosen work is handed to RemovalTask,
 * PlaylistRemoveTask, BackgroundTask or DialogClickListener. In the trips list, a long press turns
 * on selection mode if needed and adds the trip.
 */
package app.ui

import android.app.Activity
import android.app.AlertDialog
import android.net.Uri
import android.view.View
import android.widget.AdapterView
import com.obtevan.myandroidauto.MusicActivity
import com.obtevan.myandroidauto.R
import com.obtevan.myandroidauto.trips.TripsActivity
import app.trips.TripsAdapter
import java.util.LinkedHashSet

internal class ItemLongClickHandler(
    private val activity: Activity,
    private val kind: Int) : AdapterView.OnItemLongClickListener {

    override fun onItemLongClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long): Boolean {
        val host = activity
        when (kind) {
            0 -> {
                val ma = host as MusicActivity
                val item = (ma.listView.adapter as app.ui.ItemAdapter).items[position] as ListItem
                val store = ma.linkState
                // Without a CarSession nothing is shown, but the press is still consumed.
                if (store != null) {
                    val mediaId = item.json.optString("id")
                    // content is the text before the first '|', or empty when there is none. For
                    // example, "playlist/Mix|3" gives "playlist/Mix", which marks a track inside a
                    // playlist.
                    val content = mediaId.substringBefore('|', "")
                    val isPlaylistChild = content.startsWith("playlist/")
                    val json = item.json
                    val title = item.title
                    // Order matters. A browsable id starting with "playlist/" is the playlist
                    // itself and is checked before playable children, whose playlist name sits in
                    // the content part.
                    if (mediaId.startsWith("playlist/") && json.optBoolean("browsable")) {
                        val name = Uri.decode(mediaId.substringAfter("playlist/"))
                        ma.showConfirmDialog(ma.getString(R.string.remove_playlist_prompt, name), RemovalTask(store, name, ma, 0))
                    } else if (isPlaylistChild && json.optBoolean("playable")) {
                        val name = Uri.decode(content.substringAfter("playlist/"))
                        val message = ma.getString(R.string.remove_track_from_playlist_prompt, title)
                        ma.showConfirmDialog(message, PlaylistRemoveTask(store, name, mediaId, ma))
                    } else if (mediaId.startsWith("yt|") && ma.navStack.last().first == "youtube") {
                        val message = ma.getString(R.string.remove_song_prompt, title)
                        ma.showConfirmDialog(message, BackgroundTask(ma, mediaId, 3))
                    } else if (mediaId.startsWith("station|")) {
                        val name = mediaId
                        ma.showConfirmDialog(ma.getString(R.string.remove_station_prompt, title), RemovalTask(store, name, ma, 1))
                    } else if (json.optBoolean("playable")) {
                        val prompt = ma.linkState
                        if (prompt != null) {
                            val raw = prompt.loadTiles()
                            // Builds a five-entry menu: a next-up choice followed by slots 1 to 4.
                            // Each slot shows the second value of the matching loadTiles entry, or
                            // the empty-slot text when that entry is missing or blank.
                            val options = (listOf(ma.getString(R.string.priority_next_up)) + (0 until 4).map { slot ->
                                val label = raw.getOrNull(slot)?.second ?: ""
                                val name = label.ifEmpty { ma.getString(R.string.slot_empty) }
                                ma.getString(R.string.slot_label, slot + 1, name)
                            }).toTypedArray()
                            val builder = android.app.AlertDialog.Builder(ma, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                            builder.setTitle(title).setItems(options, DialogClickListener(item, ma, prompt, 2)).show()
                        }
                    }
                }
                return true
            }
            else -> {
                val activity = host as TripsActivity
                val tripId = ((activity.tripList ?: throw UninitializedPropertyAccessException("list")).adapter as TripsAdapter).trips[position].id
                // When selection mode is off, an empty LinkedHashSet is created and stored, so the
                // first long press turns selection on. Adding an id that is already selected
                // changes nothing.
                val selection = activity.selectedIds ?: LinkedHashSet<Long>().also { activity.selectedIds = it }
                selection.add(tripId)
                activity.updateSelectionUi()
                return true
            }
        }
    }
}
