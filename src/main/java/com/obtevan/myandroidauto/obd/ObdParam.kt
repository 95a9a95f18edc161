package com.obtevan.myandroidauto.obd

/** A single OBD parameter this app knows how to read. */
data class ObdParam(
    val id: String,
    val name: String,
    val unit: String,
    /** Number of decimal places to display. */
    val decimals: Int = 0,
    /** Standard (`01xx`) PID, if any. */
    val pid: Int? = null,
    /** Decode this param's value from the response data bytes (a PID's `A,B,...`). */
    val decode: (List<Int>) -> Double? = { null },
    val needs: List<String> = emptyList(),
)
