/*
 * Checks recording timing and payload JSON without the UI. The first test connects a
 * MeasurementViewModel and waits in real time for the sensor's first sample. It then advances the
 * paused main looper and counts the half-second points. The second test serialises
 * MeasurementPayload with and without the optional fields.
 */
package com.ralletia.jawpressureble

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.ralletia.jawpressureble.streaming.MeasurementPayload
import com.ralletia.jawpressureble.ui.measurement.MeasurementViewModel
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RecordingRulesTest {

    @Test
    fun recordingTakesTheLatestValueEveryHalfSecondThroughTheSensor() {
        val viewModel = MeasurementViewModel(ApplicationProvider.getApplicationContext())
        viewModel.connect()
        val deadline = System.currentTimeMillis() + 5_000
        // isConnected is polled against the wall clock, and the test fails after 5 s without a
        // sample.
        while (!viewModel.bleState.value.isConnected) {
            assertTrue("no sample from the sensor", System.currentTimeMillis() < deadline)
            Thread.sleep(10)
        }
        viewModel.startRecording()
        // At 1499 ms only the 0.5 s and 1.0 s ticks have fired; one more millisecond brings the
        // 1.5 s tick, giving tSeconds 0.5, 1.0 and 1.5.
        idle(1_499)
        assertEquals(2, viewModel.uiState.value.points.size)
        idle(1)
        assertEquals(listOf(0.5f, 1.0f, 1.5f), viewModel.uiState.value.points.map { it.tSeconds })

        viewModel.stopRecording()
        // After stopRecording, two more seconds of looper time must add no points.
        idle(2_000)
        assertEquals(3, viewModel.uiState.value.points.size)
        assertFalse(viewModel.uiState.value.isRecording)

        viewModel.clearRecording()
        assertTrue(viewModel.uiState.value.points.isEmpty())
        viewModel.disconnect()
        assertFalse(viewModel.bleState.value.isConnected)
    }

    @Test
    fun payloadJsonLeavesOutMissingBatteryAndRssi() {
        val full = MeasurementPayload("s1", 7, 1_000, 0.5f, "kPa", battery = 80, rssi = -60).toJson()
        assertEquals(80, full.getInt("battery"))
        assertEquals(-60, full.getInt("rssi"))
        assertEquals(7L, full.getLong("seq"))
        // Without battery and rssi the keys are left out entirely, not written as null.
        val bare = MeasurementPayload("s1", 7, 1_000, 0.5f, "kPa").toJson()
        assertFalse(bare.has("battery") || bare.has("rssi"))
        assertEquals("kPa", bare.getString("unit"))
    }

    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
}
