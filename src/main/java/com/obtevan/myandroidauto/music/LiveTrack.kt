package com.obtevan.myandroidauto.music

/** The track currently playing on the radio station. */
data class LiveTrack(
    val id: String,
    val title: String,
    val performedBy: String,
    val fileUrl: String,        // absolute URL
    val thumbUrl: String?,
    val durationSec: Int,
    val positionMs: Long,
)
