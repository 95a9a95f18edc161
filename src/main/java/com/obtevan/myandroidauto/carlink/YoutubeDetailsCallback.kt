/*
 * Applies fetched video details to a media item. It copies the item with the new title and an
 * author subtitle and puts the copy back into the session queue. It then records the copy as
 * recent and remembers the link.
 */
package com.obtevan.myandroidauto.carlink

import app.carlink.media.CarSession
import app.carlink.media.MediaItem
import com.obtevan.myandroidauto.video.YouTubeLinks

internal class YoutubeDetailsCallback(
    private val item: MediaItem,
    private val session: CarSession,
    private val videoId: String,
    private val link: String
) : (YouTubeLinks.Details?, Throwable?) -> Unit {
    override fun invoke(details: YouTubeLinks.Details?, thrown: Throwable?) {
        if (details == null) return
        val updated = MediaItem.copy(item, item.id,
            details.title.ifEmpty { item.title },
            if (details.author.isNotEmpty()) "YouTube · ${details.author}"
            else "YouTube",
            1
        )
        synchronized(session) {
            // Both id and stream path must match; if no entry does, the queue is still saved
            // unchanged.
            val i = session.queue.indexOfFirst {
                it.id == item.id && it.streamPath == item.streamPath
            }
            if (i >= 0) session.queue[i] = updated
            session.saveQueue(true)
        }
        session.recordRecent(updated)
        YouTubeLinks.remember(session.context, videoId, link, details.title)
    }
}
