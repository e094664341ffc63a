/*
 * Holds one measurement tagged with a session id and sequence number, and turns it into a JSON
 * object.
 */
package com.ralletia.jawpressureble.streaming

import org.json.JSONObject

data class MeasurementPayload(
    val sessionId: String,
    val seq: Long,
    val tMs: Long,
    val pressure: Float,
    val unit: String,
    val battery: Int? = null,
    val rssi: Int? = null
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("sessionId", sessionId)
        put("seq", seq)
        put("tMs", tMs)
        put("pressure", pressure)
        put("unit", unit)
        // A null battery or rssi leaves its key out of the JSON instead of writing null.
        battery?.let { put("battery", it) }
        rssi?.let { put("rssi", it) }
    }
}
