/*
 * One sample: a time in seconds and its value, both Float.
 */
package com.ralletia.jawpressureble.data.model

data class MeasurementPoint(
    val tSeconds: Float,
    val value: Float
)
