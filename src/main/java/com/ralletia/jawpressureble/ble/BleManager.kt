/*
 * Exposes a sensor connection as a StateFlow of BleState. startScanAndConnect sets a scanning
 * state, launches a collector over dataSource.measurements() and then calls dataSource.start().
 * Every sample marks the state connected and stores its pressure as text. disconnect stops the
 * source, cancels the collector and resets the state. The collector runs on Dispatchers.Default
 * under a SupervisorJob.
 */
package com.ralletia.jawpressureble.ble

import android.content.Context
import com.ralletia.jawpressureble.streaming.BleDataSource
import com.ralletia.jawpressureble.streaming.FakeBleDataSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Scans for and connects to the jaw-pressure sensor through a [BleDataSource] and keeps its state.
 * The sensor's stand-in is [FakeBleDataSource]; the device is found once its first sample arrives.
 */
class BleManager(
    private val context: Context,
    private val dataSource: BleDataSource = FakeBleDataSource()
) {
    data class BleState(
        val status: String = "Bağlı değil",
        val latestValue: String = "",
        val isScanning: Boolean = false,
        val isConnected: Boolean = false
    )

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Non-null while a collector is running; it gates startScanAndConnect.
     */
    private var connection: Job? = null

    private val _state = MutableStateFlow(BleState())
    val state: StateFlow<BleState> = _state.asStateFlow()

    fun startScanAndConnect() {
        // A second call while a collector exists does nothing; only disconnect clears connection
        // and allows a new one.
        if (connection != null) return
        _state.value = BleState(status = "Cihaz aranıyor...", isScanning = true)
        connection = scope.launch {
            dataSource.measurements().collect { sample ->
                _state.value = _state.value.copy(
                    status = "Bağlandı",
                    latestValue = sample.pressure.toString(),
                    isScanning = false,
                    isConnected = true
                )
            }
        }
        dataSource.start()
    }

    fun disconnect() {
        dataSource.stop()
        connection?.cancel()
        connection = null
        // A fresh BleState drops latestValue and both flags back to their defaults, keeping only
        // the status text.
        _state.value = BleState(status = "Bağlantı kesildi")
    }
}
