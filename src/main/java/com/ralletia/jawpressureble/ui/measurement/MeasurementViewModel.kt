/*
 * Owns a BleManager and turns its latest received value into a time series. While recording, a
 * coroutine wakes every half second, parses the current BLE value and, when it is numeric, appends
 * a point to the UI state. Screens observe bleState for connection data and uiState for the
 * recording. Sampling ends through stopRecording, clearRecording, or when the view model is
 * cleared, which also disconnects.
 */
package com.ralletia.jawpressureble.ui.measurement

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralletia.jawpressureble.ble.BleManager
import com.ralletia.jawpressureble.data.model.MeasurementPoint
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MeasurementViewModel(context: Context) : ViewModel() {
    private val bleManager = BleManager(context.applicationContext)
    val bleState: StateFlow<BleManager.BleState> = bleManager.state

    private val _uiState = MutableStateFlow(MeasurementUiState())
    val uiState: StateFlow<MeasurementUiState> = _uiState.asStateFlow()

    private var samplingJob: Job? = null
    private val samplingIntervalMs = 500L // sample every 0.5s

    fun connect() {
        bleManager.startScanAndConnect()
    }

    fun disconnect() {
        bleManager.disconnect()
    }

    fun startRecording() {
        // This guard stops a repeated call from starting a second sampling loop.
        if (_uiState.value.isRecording) return
        _uiState.value = _uiState.value.copy(isRecording = true)
        samplingJob?.cancel()
        samplingJob = viewModelScope.launch {
            while (true) {
                delay(samplingIntervalMs)
                // sample in fixed interval based on last value from BLE
                val latest = bleState.value.latestValue
                val numeric = parseToFloat(latest)
                if (numeric != null) {
                    // Time advances only for accepted samples. Three numeric ticks give 0.5, 1.0
                    // and 1.5 even if non-numeric ticks fell between them.
                    val t = _uiState.value.elapsedSeconds + samplingIntervalMs / 1000f
                    val point = MeasurementPoint(tSeconds = t, value = numeric)
                    _uiState.value = _uiState.value.copy(
                        elapsedSeconds = t,
                        points = _uiState.value.points + point,
                        lastSample = point
                    )
                }
            }
        }
    }

    fun stopRecording() {
        samplingJob?.cancel()
        samplingJob = null
        _uiState.value = _uiState.value.copy(isRecording = false)
    }

    fun clearRecording() {
        samplingJob?.cancel()
        samplingJob = null
        // Resets every field, including isRecording, to its default.
        _uiState.value = MeasurementUiState()
    }

    // Accepts both comma and period as decimal separator
    private fun parseToFloat(s: String): Float? {
        // For example, " 12,5 " becomes 12.5. Text that still fails to parse yields null, and that
        // tick is skipped.
        val cleaned = s.trim().replace(",", ".")
        return cleaned.toFloatOrNull()
    }

    override fun onCleared() {
        super.onCleared()
        samplingJob?.cancel()
        bleManager.disconnect()
    }
}
