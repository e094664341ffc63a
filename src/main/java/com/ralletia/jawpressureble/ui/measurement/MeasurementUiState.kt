/*
 * Immutable recording snapshot, replaced via copy; lastSample equals the final element of points.
 */
package com.ralletia.jawpressureble.ui.measurement

import com.ralletia.jawpressureble.data.model.MeasurementPoint

data class MeasurementUiState(
    val isRecording: Boolean = false,
    val elapsedSeconds: Float = 0f,
    val points: List<MeasurementPoint> = emptyList(),
    val lastSample: MeasurementPoint? = null
)
