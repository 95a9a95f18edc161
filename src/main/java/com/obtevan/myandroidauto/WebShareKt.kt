/*
 * Turns the OBD status object into the page's JSON. It picks a status text and colour from the
 * adapter flag and the status string, then rewrites each tile into display fields: a formatted
 * value, a hex colour, a stale flag, the dial and rpm flags, and an alert kind. The output always
 * has the keys status, statusColour, hud, demo and tiles.
 */
@file:JvmName("WebShareKt")

package com.obtevan.myandroidauto

import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * JSON for the web live-share page: the connection status and the live tiles.
 */
fun obdWebJson(obd: JSONObject?, hud: Boolean): String {
    val rawStatus = obd?.optString("status").orEmpty()
    // The first matching branch wins. A null obd or a false adapter gives "No adapter chosen", and
    // any other status text is shown as it is, in amber.
    val (status, statusColour) = when {
        obd != null && obd.optBoolean("adapter") && rawStatus.startsWith("connected, waiting") ->
            "Waiting for the car (ignition on?)" to "#FFB74D"

        obd != null && obd.optBoolean("adapter") && rawStatus == "connected" ->
            // The adapter label, falling back to a generic name.
            ("● " + obd.optString("label").ifEmpty { "Adapter" }) to "#00E5A0"

        obd != null && obd.optBoolean("adapter") && rawStatus.startsWith("not connected") ->
            "Not connected" to "#FF5252"

        obd != null && obd.optBoolean("adapter") && rawStatus.isEmpty() ->
            "Not connected" to "#9E9E9E"

        obd != null && obd.optBoolean("adapter") ->
            rawStatus to "#FFB74D"

        else ->
            "No adapter chosen" to "#9E9E9E"
    }
    val tiles = JSONArray()
    val all = obd?.optJSONArray("tiles")
    // A missing tiles array means zero passes, so all!! is only reached when the length is above
    // 0.
    for (i in 0 until (all?.length() ?: 0)) {
        val t = all!!.getJSONObject(i)
        // A tile with no value key is stale: it shows "--" in grey.
        val missing = !t.has("value")
        // The value is printed with the given number of decimals in Locale.US, so 12.345 with 1
        // decimal gives "12.3". The colour is masked to its low 24 bits, so 0xFF00E5A0 becomes
        // "#00E5A0", and a tile with no colour shows "#FFFFFF". breached is JSON null when the key
        // is absent.
        tiles.put(
            JSONObject()
                .put("name", t.optString("name").uppercase())
                .put("unit", t.optString("unit"))
                .put("value", if (missing) "--" else "%.${t.optInt("decimals")}f".format(Locale.US, t.optDouble("value")))
                .put("colour", "#%06X".format((if (missing) 0xFF6B7280.toInt() else t.optInt("colour", 0xFFFFFFFF.toInt())) and 0xFFFFFF))
                .put("stale", missing)
                // Whether the browser draws this tile as a dial.
                .put("dial", AnalogDial.isDial(t.optString("id")))
                .put("rpm", t.optString("id") == "RPMA")
                .put("style", t.optString("style"))
                // The configured limit and whether it is breached.
                .put("limit", t.optInt("limit", 0))
                .put("breached", if (t.has("breached")) t.optBoolean("breached") else JSONObject.NULL)
                // Which kind of alert a breach of this tile means.
                .put("alert", when (t.optString("id")) {
                    "0D", "SPDA" -> "speed"
                    "KMPL", "KMPL5", "AVGKMPL" -> "mileage"
                    else -> JSONObject.NULL
                })
        )
    }
    // demo is always false in this output.
    return JSONObject()
        .put("status", status)
        .put("statusColour", statusColour)
        .put("hud", hud)
        .put("demo", false)
        .put("tiles", tiles)
        .toString()
}
