/*
 * Shows a measurement screen that drives a BLE device connection and recording through
 * MeasurementViewModel, shows live and maximum readings with a chart, and uploads the recorded
 * points as one record. The view model's bleState and uiState flows are collected as Compose
 * state, so each emission recomposes the buttons, fields and chart. Local remembered state holds
 * the tooth number text, the saving flag and the last save error. Saving builds a
 * CreateJawPressureRecordRequest from uiState.points and posts it on a coroutine through
 * saveRecord. On success it calls onBack; on failure it shows the error text under the buttons.
 */
package com.ralletia.jawpressureble.ui.measurement

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralletia.jawpressureble.data.model.CreateJawPressureRecordRequest
import com.ralletia.jawpressureble.data.model.JawPressurePointDto
import com.ralletia.jawpressureble.services.ApiClient
import java.time.OffsetDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import retrofit2.HttpException

@Composable
fun MeasurementScreen(
    viewModel: MeasurementViewModel,
    modifier: Modifier = Modifier,
    onBack: () -> Unit,
    patientId: String
) {
    // These are read-only views of the view model's flows; the screen changes them only by calling
    // view model methods such as connect or startRecording.
    val bleState by viewModel.bleState.collectAsState()
    val uiState by viewModel.uiState.collectAsState()
    // Remembered state survives recomposition but not leaving the screen; the tooth number stays
    // free text and is only parsed when saving.
    val toothNumber = remember { mutableStateOf("") }
    // Guards against double submission: the save buttons are disabled and the click handler
    // returns early while this is true, and both save callbacks reset it.
    val isSaving = remember { mutableStateOf(false) }
    val saveError = remember { mutableStateOf<String?>(null) }
    // Coroutines launched in this scope are cancelled when the screen leaves composition, so a
    // save still running when Geri is pressed is cancelled with it.
    val scope = rememberCoroutineScope()

    // On Android 12 (VERSION_CODES.S) and later, BLE needs the runtime BLUETOOTH_SCAN and
    // BLUETOOTH_CONNECT permissions; older versions need fine location for BLE scanning.
    val requiredPermissions = remember {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT
            )
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    // The grant result is not used by this screen; the callback does nothing with it.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { _ -> }

    // Keyed on Unit, so the permission request runs once when the screen first enters composition,
    // not on every recomposition.
    LaunchedEffect(Unit) {
        permissionLauncher.launch(requiredPermissions)
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = "Ölçüm",
                style = MaterialTheme.typography.headlineSmall
            )
            Button(onClick = onBack) { Text("Geri") }
        }

        Spacer(Modifier.height(8.dp))
        Text(
            text = "Durum: ${bleState.status}",
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(Modifier.height(10.dp))

        // The largest recorded value, or 0 when there are no points; it is shown with
        // Float.toString, so 12.5 appears as "12.5" with no padding.
        val maxWatt = uiState.points.maxOfOrNull { it.value } ?: 0f
        // The live reading arrives as a string in the BLE state and is normalised for display by
        // formatPressureValue.
        val wattValue = formatPressureValue(bleState.latestValue)
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Read-only fields with no-op change handlers serve only as labelled displays; only
            // the tooth number field below is editable.
            OutlinedTextField(
                value = wattValue,
                onValueChange = {},
                modifier = Modifier.weight(1f),
                readOnly = true,
                label = { Text("W") }
            )
            OutlinedTextField(
                value = maxWatt.toString(),
                onValueChange = {},
                modifier = Modifier.weight(1f),
                readOnly = true,
                label = { Text("Max W") }
            )
            OutlinedTextField(
                value = toothNumber.value,
                onValueChange = { toothNumber.value = it },
                modifier = Modifier.weight(1f),
                readOnly = false,
                label = { Text("Diş No") },
                singleLine = true
            )
        }

        Spacer(Modifier.height(12.dp))
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Connect is enabled only when neither scanning nor connected, and disconnect when
            // either is true, so exactly one of the two buttons is enabled at any time.
            Button(
                onClick = { viewModel.connect() },
                enabled = !bleState.isScanning && !bleState.isConnected
            ) {
                Text(if (bleState.isScanning) "Aranıyor..." else "Cihaza Bağlan")
            }
            OutlinedButton(
                onClick = { viewModel.disconnect() },
                enabled = (bleState.isConnected || bleState.isScanning)
            ) {
                Text("Bağlantıyı Kes")
            }
        }

        Spacer(Modifier.height(16.dp))
        // Widths of 600dp or more put all four recording buttons on one row; narrower widths split
        // them over two rows. Each branch has its own copy of the save handler, so any change to
        // saving must be made in both.
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            val isTablet = maxWidth >= 600.dp
            if (isTablet) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Recording needs a live connection and cannot start while already recording;
                    // stop is enabled only while recording.
                    Button(
                        onClick = { viewModel.startRecording() },
                        enabled = bleState.isConnected && !uiState.isRecording
                    ) {
                        Text("Kayit Baslat")
                    }
                    OutlinedButton(
                        onClick = { viewModel.stopRecording() },
                        enabled = uiState.isRecording
                    ) {
                        Text("Kayit Durdur")
                    }
                    // Clear stays enabled during recording as well as after it, so it can reset a
                    // capture that is still running.
                    OutlinedButton(
                        onClick = { viewModel.clearRecording() },
                        enabled = uiState.points.isNotEmpty() || uiState.isRecording
                    ) {
                        Text("Temizle")
                    }
                    // The handler re-checks isSaving because the enabled flag only takes effect
                    // after recomposition. A patientId that is not an integer stops the save with
                    // a message before any request is built.
                    Button(
                        onClick = {
                            if (isSaving.value) return@Button
                            saveError.value = null

                            val customerId = patientId.toIntOrNull()
                            if (customerId == null) {
                                saveError.value = "Hasta ID bulunamadi."
                                return@Button
                            }

                            val points = uiState.points.map {
                                // Seconds become whole milliseconds by truncation, e.g. 2.5 s
                                // gives 2500 and 0.0015 s gives 1. A blank or non-numeric tooth
                                // number is sent as null, and startedAt is the moment Save is
                                // pressed, not when recording began.
                                JawPressurePointDto(
                                    value = it.value.toDouble(),
                                    tMillis = (it.tSeconds * 1000f).toLong()
                                )
                            }
                            val toothNumberValue = toothNumber.value.trim().toIntOrNull()
                            val request = CreateJawPressureRecordRequest(
                                customerId = customerId,
                                startedAt = OffsetDateTime.now().toString(),
                                points = points,
                                toothNumber = toothNumberValue
                            )

                            isSaving.value = true
                            scope.launch {
                                // isSaving is set before launching so the spinner shows at once;
                                // both callbacks clear it, and a successful save leaves the screen
                                // through onBack.
                                saveRecord(
                                    request = request,
                                    onSuccess = {
                                        isSaving.value = false
                                        onBack()
                                    },
                                    onError = {
                                        isSaving.value = false
                                        saveError.value = it
                                    }
                                )
                            }
                        },
                        enabled = uiState.points.isNotEmpty() && !uiState.isRecording && !isSaving.value,
                        modifier = Modifier.weight(1f)
                    ) {
                        // While a save runs, the button content is swapped for a small spinner and
                        // progress text.
                        if (isSaving.value) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(16.dp),
                                strokeWidth = 2.dp
                            )
                            Spacer(Modifier.width(8.dp))
                            Text("Kaydediliyor...")
                        } else {
                            Text("Kaydet")
                        }
                    }
                }
            } else {
                // In the narrow layout, every button takes an equal share of its row through
                // weight(1f).
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        Button(
                            onClick = { viewModel.startRecording() },
                            enabled = bleState.isConnected && !uiState.isRecording,
                            modifier = Modifier.weight(1f)
                        ) {
                            Text("Kayit Baslat")
                        }
                        OutlinedButton(
                            onClick = { viewModel.stopRecording() },
                            enabled = uiState.isRecording,
                            modifier = Modifier.weight(1f)
                        ) {
                            Text("Kayit Durdur")
                        }
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        OutlinedButton(
                            onClick = { viewModel.clearRecording() },
                            enabled = uiState.points.isNotEmpty() || uiState.isRecording,
                            modifier = Modifier.weight(1f)
                        ) {
                            Text("Temizle")
                        }
                        // Same save handler as in the wide layout; keep the two in step.
                        Button(
                            onClick = {
                                if (isSaving.value) return@Button
                                saveError.value = null

                                val customerId = patientId.toIntOrNull()
                                if (customerId == null) {
                                    saveError.value = "Hasta ID bulunamadi."
                                    return@Button
                                }

                                val points = uiState.points.map {
                                    JawPressurePointDto(
                                        value = it.value.toDouble(),
                                        tMillis = (it.tSeconds * 1000f).toLong()
                                    )
                                }
                                val toothNumberValue = toothNumber.value.trim().toIntOrNull()
                                val request = CreateJawPressureRecordRequest(
                                    customerId = customerId,
                                    startedAt = OffsetDateTime.now().toString(),
                                    points = points,
                                    toothNumber = toothNumberValue
                                )

                                isSaving.value = true
                                scope.launch {
                                    saveRecord(
                                        request = request,
                                        onSuccess = {
                                            isSaving.value = false
                                            onBack()
                                        },
                                        onError = {
                                            isSaving.value = false
                                            saveError.value = it
                                        }
                                    )
                                }
                            },
                            enabled = uiState.points.isNotEmpty() && !uiState.isRecording && !isSaving.value,
                            modifier = Modifier.weight(1f)
                        ) {
                            if (isSaving.value) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(16.dp),
                                    strokeWidth = 2.dp
                                )
                                Spacer(Modifier.width(8.dp))
                                Text("Kaydediliyor...")
                            } else {
                                Text("Kaydet")
                            }
                        }
                    }
                }
            }
        }
        // Appears only after a failed save or a non-numeric patient id, and is cleared at the
        // start of the next save attempt.
        saveError.value?.let { error ->
            Spacer(Modifier.height(8.dp))
            Text(
                text = error,
                color = MaterialTheme.colorScheme.error
            )
        }
        Spacer(Modifier.height(12.dp))
        // Summary line reads the recording flag, elapsed seconds and point count straight from
        // uiState.
        Text(
            text = "Kayıt: ${if (uiState.isRecording) "Açık" else "Kapalı"} " +
                "• Süre: ${uiState.elapsedSeconds}s • Nokta: ${uiState.points.size}",
            style = MaterialTheme.typography.bodyMedium
        )

        Spacer(Modifier.height(12.dp))
        // Wide screens cap the chart card at 360dp tall; narrow screens let it take the height the
        // column leaves below the controls.
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            val isTablet = maxWidth >= 600.dp
            val chartModifier = if (isTablet) {
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = 360.dp)
            } else {
                Modifier
                    .fillMaxWidth()
                    .fillMaxHeight()
            }
            Card(
                modifier = chartModifier
            ) {
                MeasurementChart(uiState)
            }
        }
    }
}

/**
 * Pads the chart area by 12dp and passes the recorded points to SimpleLineChart.
 */
@Composable
private fun MeasurementChart(uiState: MeasurementUiState) {
    Box(modifier = Modifier.fillMaxSize().padding(12.dp)) {
        SimpleLineChart(points = uiState.points)
    }
}

// Posts the record; an HTTP error passes the server's "data.error" text, else the exception's message.
private suspend fun saveRecord(
    request: CreateJawPressureRecordRequest,
    onSuccess: () -> Unit,
    onError: (String) -> Unit
) {
    // Both callbacks run on the main dispatcher, so they update Compose state on the UI thread
    // whichever dispatcher the network call returned on.
    try {
        ApiClient.apiService.createJawPressureRecord(request)
        withContext(Dispatchers.Main) { onSuccess() }
    } catch (e: HttpException) {
        // HttpException covers non-2xx responses. The error body is read as text and searched for
        // a server message; if there is none, e.message() supplies the response's reason phrase,
        // e.g. "Bad Request".
        val message = extractServerErrorMessage(e.response()?.errorBody()?.string()) ?: e.message()
        withContext(Dispatchers.Main) { onError(message) }
    } catch (e: Exception) {
        // Any other failure, such as a network error, shows the exception text, or a fixed
        // fallback when the exception has none.
        withContext(Dispatchers.Main) { onError(e.message ?: "Kayit kaydedilemedi.") }
    }
}

// Reads "data.error" from a JSON error body; null when absent, blank or unparsable.
private fun extractServerErrorMessage(errorBody: String?): String? {
    if (errorBody.isNullOrBlank()) return null
    return try {
        // The opt calls do not throw on missing keys: a missing "data" gives null, and a missing
        // "error" gives an empty string that takeIf drops. Only malformed JSON reaches the catch.
        // Example: {"data":{"error":"Bad"}} yields "Bad".
        val data = JSONObject(errorBody).optJSONObject("data")
        data?.optString("error")?.takeIf { it.isNotBlank() }
    } catch (e: Exception) {
        null
    }
}

/**
 * Commas become dots before parsing, then the value is printed zero-padded to five characters with
 * two decimals: "3,4" gives "03.40", "12.5" gives "12.50", and null or non-numeric input gives
 * "00.00". Values of 100 or more just grow wider, e.g. "123.00".
 */
private fun formatPressureValue(raw: String?): String {
    val numeric = raw?.replace(",", ".")?.trim()?.toDoubleOrNull()
    return if (numeric != null) {
        "%05.2f".format(numeric)
    } else {
        "00.00"
    }
}
