/*
 * Simulates a measurement stream. start and stop set a shared running flag. Each collector of
 * measurements runs its own loop, which emits random samples with random pauses while the flag is
 * set and rechecks it every 50 ms otherwise.
 */
package com.ralletia.jawpressureble.streaming

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.isActive
import kotlin.random.Random

/**
 * A fake BLE data source which emits [MeasurementSample] at a randomized interval.
 * For hardware, implement [BleDataSource] with your BLE notifications.
 */
class FakeBleDataSource(
    private val minDelayMs: Long = 5L,
    private val maxDelayMs: Long = 80L
) : BleDataSource {

    private val isRunning = MutableStateFlow(false)

    override fun start() { isRunning.value = true }
    override fun stop() { isRunning.value = false }

    override fun measurements(): Flow<MeasurementSample> = channelFlow {
        val rnd = Random(System.currentTimeMillis())
        while (isActive) {
            if (isRunning.value) {
                val now = System.currentTimeMillis()
                val sample = MeasurementSample(
                    tMs = now,
                    pressure = rnd.nextDouble(0.1, 1.0).toFloat(),
                    unit = "kPa",
                    battery = rnd.nextInt(40, 101),
                    rssi = rnd.nextInt(-90, -40)
                )
                // trySend does not suspend, so a sample is dropped when the channel buffer is
                // full.
                trySend(sample)
                // The upper bound is exclusive, so the defaults give 5 to 79 ms. nextLong throws
                // unless minDelayMs is below maxDelayMs.
                val delayMs = rnd.nextLong(minDelayMs, maxDelayMs)
                delay(delayMs)
            } else {
                delay(50)
            }
        }
    }
}
