/*
 * Shows one patient's measurement records from PatientDetailViewModel, lets the user select one,
 * and charts that record's points. Entering the screen, or a change of patientId, triggers
 * loadRecords; the collected uiState then picks the loading, error, empty or list branch.
 * Selection lives only in this composition and is held as the whole record object, kept in step
 * with the list by an effect keyed on the records. The selected record's points become
 * MeasurementPoint values in seconds, and the chart appears once at least two usable points
 * remain.
 */
package com.ralletia.jawpressureble.ui.patient

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralletia.jawpressureble.data.model.JawPressureRecordDto
import com.ralletia.jawpressureble.data.model.MeasurementPoint
import com.ralletia.jawpressureble.ui.measurement.SimpleLineChart
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter

/**
 * Navigation is left to the caller: the start button passes patientId to onStartMeasurement, and
 * the back button calls onBack.
 */
@Composable
fun PatientDetailScreen(
    patientId: String,
    modifier: Modifier = Modifier,
    onStartMeasurement: (String) -> Unit,
    onBack: () -> Unit,
    viewModel: PatientDetailViewModel
) {
    // Each new uiState emission recomposes the screen, and the branches below read isLoading,
    // errorMessage and records from it.
    val uiState by viewModel.uiState.collectAsState()
    // The whole DTO is stored, so the chart draws the points of the object that was clicked. After
    // a reload that keeps the same id, the stored object is not swapped for the new instance.
    var selectedRecord by remember { mutableStateOf<JawPressureRecordDto?>(null) }

    // Keyed on patientId, this runs on first composition and again only when the id changes. The
    // Refresh button calls the same loader by hand.
    LaunchedEffect(patientId) {
        viewModel.loadRecords(patientId)
    }

    // Keep the selection valid: pick the first record by default, drop it when it disappears
    LaunchedEffect(uiState.records) {
        // Example: records become [A, B] with nothing selected, so A is selected.
        if (uiState.records.isNotEmpty() && selectedRecord == null) {
            selectedRecord = uiState.records.first()
        }
        // Example: A is selected and the list is replaced by [C]. The first check is skipped
        // because a selection exists, and this check clears it. Nothing is then selected until the
        // user taps a row, because the effect runs again only when records changes.
        if (selectedRecord != null && uiState.records.none { it.id == selectedRecord?.id }) {
            selectedRecord = null
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text("Hasta Detay", style = MaterialTheme.typography.headlineSmall)
        Spacer(modifier = Modifier.height(8.dp))
        Text("PatientId: " + patientId, style = MaterialTheme.typography.bodyMedium)
        Spacer(modifier = Modifier.height(16.dp))

        Button(onClick = { onStartMeasurement(patientId) }, modifier = Modifier.fillMaxWidth()) {
            Text("Yeni Ölçüm Oturumu Başlat")
        }
        Spacer(modifier = Modifier.height(8.dp))
        Button(onClick = onBack, modifier = Modifier.fillMaxWidth()) {
            Text("Hasta Listesine Dön")
        }

        Spacer(modifier = Modifier.height(24.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text("Ölçüm Zamanı", style = MaterialTheme.typography.titleMedium)
            Button(onClick = { viewModel.loadRecords(patientId) }) {
                Text("Yenile")
            }
        }
        Spacer(modifier = Modifier.height(8.dp))

        val error = uiState.errorMessage
        // Order sets precedence: loading hides both the error and the list, and an error hides the
        // list.
        if (uiState.isLoading) {
            Text("Yukleniyor...", style = MaterialTheme.typography.bodyMedium)
        } else if (error != null) {
            Text(error, color = MaterialTheme.colorScheme.error)
        } else if (uiState.records.isEmpty()) {
            Text("Kayit bulunamadi.", style = MaterialTheme.typography.bodyMedium)
        } else {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // weight(1f) gives the list the height left over after the spacer and the fixed
                // 220dp card, so the chart stays on screen below a long list.
                LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f)) {
                    items(uiState.records) { record ->
                        val displayDate = record.createdAt ?: record.recordedAt
                        // Matching is by id, not object identity, so the marker stays on the same
                        // record after a refresh returns new instances.
                        val isSelected = selectedRecord?.id == record.id
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 6.dp)
                                .clickable { selectedRecord = record },
                            horizontalAlignment = Alignment.Start
                        ) {
                            Text(
                                text = formatDateTime(displayDate),
                                style = MaterialTheme.typography.titleSmall
                            )
                            // Only maxForce goes through formatMaxValue; the other fields print
                            // their raw toString form.
                            Text("Maks.Kuvvet: " + formatMaxValue(record.maxForce) + " N", style = MaterialTheme.typography.bodySmall)
                            Text("Sure: " + record.durationSec.toString() + " s", style = MaterialTheme.typography.bodySmall)
                            Text("Ornekleme: " + record.sampleRateHz.toString() + " Hz", style = MaterialTheme.typography.bodySmall)
                            Text("Max Deger: " + record.maxValue.toString(), style = MaterialTheme.typography.bodySmall)
                            Text("Min Deger: " + record.minValue.toString(), style = MaterialTheme.typography.bodySmall)
                            Text("Ortalama Deger: " + record.avgValue.toString(), style = MaterialTheme.typography.bodySmall)
                            if (isSelected) {
                                Text("Secili", style = MaterialTheme.typography.labelSmall)
                            }
                        }
                        HorizontalDivider(thickness = 0.5.dp)
                    }
                }

                Spacer(modifier = Modifier.height(12.dp))
                // Points missing a value or timestamp are skipped
                val chartPoints = (selectedRecord?.points ?: emptyList())
                    .mapNotNull { point ->
                        val value = point.value
                        val tMillis = point.tMillis
                        if (value == null || tMillis == null) {
                            null
                        } else {
                            // Milliseconds become seconds, for example tMillis 2500 gives tSeconds
                            // 2.5.
                            MeasurementPoint(
                                tSeconds = tMillis.toFloat() / 1000f,
                                value = value.toFloat()
                            )
                        }
                    }
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(220.dp),
                    elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
                ) {
                    // With no selection, or fewer than two points that have both a value and a
                    // timestamp, the card shows a hint instead of the chart.
                    if (chartPoints.size < 2) {
                        Box(modifier = Modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.TopStart) {
                            Text("Grafik icin en az 2 nokta gerekli.")
                        }
                    } else {
                        Box(modifier = Modifier.fillMaxSize().padding(12.dp), contentAlignment = Alignment.TopStart) {
                            SimpleLineChart(points = chartPoints)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Null or blank input gives "-". Text that parses as an ISO-8601 offset date-time is reformatted
 * in its own offset, without conversion to the device zone. Any other text is returned unchanged
 * instead of failing.
 */
private fun formatDateTime(value: String?): String {
    if (value.isNullOrBlank()) return "-"
    return try {
        val parsed = OffsetDateTime.parse(value)
        parsed.format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss"))
    } catch (ex: Exception) {
        value
    }
}

/**
 * Values within 0.0001 of their truncated Int print without decimals, for example 12.00003 gives
 * "12". Other values round to two places, so 12.345 gives "12.35". String.format uses the default
 * locale, so the decimal separator may be a comma.
 */
private fun formatMaxValue(value: Double): String {
    val isIntLike = kotlin.math.abs(value - value.toInt()) < 0.0001
    return if (isIntLike) value.toInt().toString() else String.format("%.2f", value)
}
