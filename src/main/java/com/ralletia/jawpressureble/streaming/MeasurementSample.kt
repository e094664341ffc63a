package com.ralletia.jawpressureble.streaming

/**
 * A stream sample coming from the BLE source.
 */
data class MeasurementSample(
    val tMs: Long,
    val pressure: Float,
    val unit: String = "kPa",
    val battery: Int? = null,
    val rssi: Int? = null
)
