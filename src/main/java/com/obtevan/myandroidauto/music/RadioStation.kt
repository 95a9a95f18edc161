/*
 * Fetches the station's now-playing JSON and turns it into a LiveTrack, or returns null when the
 * reply lacks ok or a track. The play position is estimated from the track start, the server
 * offset and half the round trip. Relative file paths are joined to the base address, and a
 * thumbnail that is not absolute is dropped.
 */
package com.obtevan.myandroidauto.music

import com.obtevan.myandroidauto.Http
import org.json.JSONObject
import kotlin.random.Random

/**
 * Reads the radio's public now-playing endpoint. A random client id, made once
 * per process, is sent with each request.
 */
object RadioStation {

    private const val BASE = "https://radio-host.example/station/"

    /**
     * Sixteen characters drawn from the hex digits, fixed for the object's lifetime.
     */
    private val cid: String = (1..16).map { "0123456789abcdef".random(Random.Default) }.joinToString("")

    fun nowPlaying(): LiveTrack? {
        val tz0 = System.currentTimeMillis()
        val obj = JSONObject(
            Http.get("${BASE}api/nowplaying.php?mode=public&cid=${cid}&t=${tz0}")
        )
        if (!obj.optBoolean("ok")) return null
        val track = obj.optJSONObject("track") ?: return null
        // Half the request round trip, in seconds.
        val elapsed = (System.currentTimeMillis() - tz0) / 2000.0
        // For example, start 10.0, offset 5.5 and a 400 ms round trip give 10.0 + 5.5 + 0.2 = 15.7
        // s, so positionMs is 15700.
        val posSec = track.optDouble("start", 0.0) + obj.optDouble("offset", 0.0) + elapsed
        val rel = track.optString("file")
        return LiveTrack(
            id = track.optString("id"),
            title = track.optString("title"),
            performedBy = track.optString("performedBy"),
            fileUrl = if (rel.startsWith("http")) rel else BASE + rel,
            thumbUrl = track.optString("thumb").takeIf { it.startsWith("http") },
            durationSec = track.optInt("duration"),
            positionMs = (posSec.coerceAtLeast(0.0) * 1000).toLong(),
        )
    }
}
