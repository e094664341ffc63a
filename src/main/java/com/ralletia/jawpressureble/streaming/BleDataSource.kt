package com.ralletia.jawpressureble.streaming

import kotlinx.coroutines.flow.Flow

/**
 * Abstraction over BLE stack. Implementations must emit [MeasurementSample] when BLE
 * notifications arrive. See [FakeBleDataSource] for a simulated source.
 */
interface BleDataSource {
    fun start()
    fun stop()
    /**
     * Returns the sample flow; start and stop control whether samples arrive.
     */
    fun measurements(): Flow<MeasurementSample>
}
