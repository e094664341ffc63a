/*
 * Builds a screen for entering a new patient's first name, surname, birth date and gender, then
 * sends them as a create-customer request. All form values live in remembered Compose state. The
 * birth date text changes only through a dialog: the dialog copies the date into year, month and
 * day state, steps those with Calendar arithmetic, and writes them back as text when confirmed.
 * Saving checks the names, maps the gender to a numeric id and posts the request in a coroutine.
 * It then calls onSave on success or shows the exception message on failure. While isSaving is
 * true, every input and button is disabled, so the request cannot be sent twice.
 */
package com.ralletia.jawpressureble.ui.patient

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import com.ralletia.jawpressureble.data.model.CreateCustomerRequest
import com.ralletia.jawpressureble.data.model.CustomerCreateDto
import com.ralletia.jawpressureble.data.model.Gender
import com.ralletia.jawpressureble.services.ApiClient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.util.Calendar
import java.util.Locale

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PatientFormScreen(
    modifier: Modifier = Modifier,
    onSave: () -> Unit,
    onBack: () -> Unit,
) {
    // Raw text as typed; trimming happens only when saving.
    var name by remember { mutableStateOf("") }
    var surname by remember { mutableStateOf("") }
    var birthdate by remember { mutableStateOf("") } // dd.MM.yyyy
    var showDatePicker by remember { mutableStateOf(false) }
    // Working copy of the date shown in the dialog; dateMonth is zero-based like Calendar.MONTH,
    // so March is 2. Edits here do not touch birthdate until the dialog is confirmed.
    var dateYear by remember { mutableStateOf(0) }
    var dateMonth by remember { mutableStateOf(0) }
    var dateDay by remember { mutableStateOf(0) }

    var genderExpanded by remember { mutableStateOf(false) }
    // Defaults to Male, which is what gets sent if the user never opens the menu.
    var selectedGender by remember { mutableStateOf(Gender.Male) }

    // Set just before the request is launched and cleared in its finally block; every field and
    // both buttons read it to disable themselves.
    var isSaving by remember { mutableStateOf(false) }
    // Null hides the error text; it is cleared again when a new save starts.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // The save coroutine is launched in this scope, which belongs to this composable.
    val scope = rememberCoroutineScope()

    Column(modifier = modifier.fillMaxSize().padding(16.dp)) {
        Text(text = "Yeni Hasta", style = MaterialTheme.typography.headlineSmall)

        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isSaving,
            label = { Text("Ad") },
            singleLine = true,
        )
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(
            value = surname,
            onValueChange = { surname = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isSaving,
            label = { Text("Soyad") },
            singleLine = true,
        )
        Spacer(Modifier.height(10.dp))

        // Date field (opens dialog on click)
        OutlinedTextField(
            value = birthdate,
            onValueChange = { /* read-only */ },
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = !isSaving) {
                    // Seeds the dialog from the current text, so "05.03.1990" gives year 1990,
                    // month 2, day 5; if the text is empty or does not parse, today's date is used
                    // instead.
                    val parsed = parseBirthdate(birthdate)
                    val c = Calendar.getInstance()
                    dateYear = parsed?.first ?: c.get(Calendar.YEAR)
                    dateMonth = parsed?.second ?: c.get(Calendar.MONTH)
                    dateDay = parsed?.third ?: c.get(Calendar.DAY_OF_MONTH)
                    showDatePicker = true
                }
                .onFocusChanged { state ->
                    if (state.isFocused && !showDatePicker && !isSaving) {
                        // Same seeding as the click handler; the showDatePicker check stops a
                        // focus event from overwriting the working values while the dialog is
                        // already open.
                        val parsed = parseBirthdate(birthdate)
                        val c = Calendar.getInstance()
                        dateYear = parsed?.first ?: c.get(Calendar.YEAR)
                        dateMonth = parsed?.second ?: c.get(Calendar.MONTH)
                        dateDay = parsed?.third ?: c.get(Calendar.DAY_OF_MONTH)
                        showDatePicker = true
                    }
                },
            readOnly = true,
            enabled = !isSaving,
            label = { Text("Doğum Tarihi") },
            placeholder = { Text("GG.AA.YYYY") },
            singleLine = true,
        )

        Spacer(Modifier.height(10.dp))
        // The menu toggles only while not saving; picking an item sets the gender and closes the
        // menu, and dismissing closes it without a change.
        ExposedDropdownMenuBox(
            expanded = genderExpanded,
            onExpandedChange = { if (!isSaving) genderExpanded = !genderExpanded },
        ) {
            // Read-only display of the selected gender; menuAnchor ties the menu's position and
            // toggling to this field.
            OutlinedTextField(
                value = when (selectedGender) {
                    Gender.Male -> "Erkek"
                    Gender.Female -> "Kadın"
                    Gender.Other -> "Diğer"
                },
                onValueChange = {},
                modifier = Modifier.fillMaxWidth().menuAnchor(),
                readOnly = true,
                enabled = !isSaving,
                label = { Text("Cinsiyet") },
                trailingIcon = {
                    ExposedDropdownMenuDefaults.TrailingIcon(expanded = genderExpanded)
                },
            )
            ExposedDropdownMenu(
                expanded = genderExpanded,
                onDismissRequest = { genderExpanded = false },
            ) {
                // One item per Gender constant, in declaration order.
                Gender.values().forEach { g ->
                    DropdownMenuItem(
                        text = {
                            Text(
                                when (g) {
                                    Gender.Male -> "Erkek"
                                    Gender.Female -> "Kadın"
                                    Gender.Other -> "Diğer"
                                }
                            )
                        },
                        onClick = {
                            selectedGender = g
                            genderExpanded = false
                        },
                    )
                }
            }
        }

        // The dialog works only on dateYear, dateMonth and dateDay, so cancelling or dismissing
        // leaves birthdate as it was.
        if (showDatePicker) {
            Dialog(onDismissRequest = { showDatePicker = false }) {
                // shift rebuilds a Calendar from the working date, so Calendar.add carries over
                // between fields: day -1 on 01.03.2024 gives 29.02.2024, and month +1 on
                // 31.01.2024 also gives 29.02.2024 because the day is clamped to the month's
                // length.
                Card(modifier = Modifier.fillMaxWidth()) {
                    // Moves the chosen date by one unit of the given Calendar field
                    val shift: (Int, Int) -> Unit = { field, amount ->
                        val c = Calendar.getInstance()
                        c.set(dateYear, dateMonth, dateDay)
                        c.add(field, amount)
                        dateYear = c.get(Calendar.YEAR)
                        dateMonth = c.get(Calendar.MONTH)
                        dateDay = c.get(Calendar.DAY_OF_MONTH)
                    }
                    // One labelled row of minus and plus buttons, each calling shift with the
                    // given Calendar field.
                    val fieldRow: @Composable (String, Int) -> Unit = { label, field ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween,
                        ) {
                            Text(label)
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                TextButton(onClick = { shift(field, -1) }) { Text("-") }
                                TextButton(onClick = { shift(field, 1) }) { Text("+") }
                            }
                        }
                    }
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text("Doğum Tarihi", style = MaterialTheme.typography.titleMedium)
                        Spacer(Modifier.height(12.dp))
                        // Live preview of the working date before it is confirmed.
                        Text(
                            formatBirthdate(dateYear, dateMonth, dateDay),
                            style = MaterialTheme.typography.headlineSmall,
                        )
                        Spacer(Modifier.height(12.dp))
                        fieldRow("Gün", Calendar.DAY_OF_MONTH)
                        fieldRow("Ay", Calendar.MONTH)
                        fieldRow("Yıl", Calendar.YEAR)
                        Spacer(Modifier.height(12.dp))
                        // Tamam writes the working date back as dd.MM.yyyy text and closes the
                        // dialog; İptal only closes it.
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                            TextButton(onClick = { showDatePicker = false }) { Text("İptal") }
                            TextButton(
                                onClick = {
                                    birthdate = formatBirthdate(dateYear, dateMonth, dateDay)
                                    showDatePicker = false
                                },
                            ) { Text("Tamam") }
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(16.dp))
        // Shows the last validation or request failure above the save button.
        if (errorMessage != null) {
            Text(text = errorMessage!!, color = MaterialTheme.colorScheme.error)
            Spacer(Modifier.height(8.dp))
        }
        Button(
            onClick = {
                if (isSaving) return@Button
                val n = name.trim()
                val s = surname.trim()
                if (n.isEmpty() || s.isEmpty()) {
                    // Both names are checked after trimming, so whitespace-only input counts as
                    // empty; nothing is sent and isSaving stays false.
                    errorMessage = "Ad ve soyad zorunludur."
                    return@Button
                }
                val genderId = when (selectedGender) {
                    // Numeric gender ids sent in the request: Male 1, Female 2, Other 3.
                    Gender.Male -> 1
                    Gender.Female -> 2
                    Gender.Other -> 3
                }
                isSaving = true
                errorMessage = null
                val req = CreateCustomerRequest(
                    customer = CustomerCreateDto(
                        name = n,
                        surname = s,
                        birthdate = birthdate.ifBlank { null },
                        genderId = genderId,
                    ),
                )
                scope.launch {
                    // The request was built before launch from the trimmed names, with birthdate
                    // null when no date was chosen.
                    try {
                        // Any exception thrown by the call ends in the catch block; a normal
                        // return counts as success.
                        ApiClient.apiService.createCustomer(req)
                        // onSave runs on the main dispatcher, and the finally block then resets
                        // isSaving.
                        withContext(Dispatchers.Main) {
                            onSave()
                        }
                    } catch (e: Exception) {
                        // The exception's message is shown as it is, with a fixed fallback when it
                        // has none.
                        withContext(Dispatchers.Main) {
                            errorMessage = e.message ?: "Kaydedilemedi."
                        }
                    } finally {
                        // Runs on success and on failure alike, re-enabling the form so the user
                        // can retry or go back.
                        withContext(Dispatchers.Main) { isSaving = false }
                    }
                }
            },
            enabled = !isSaving,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The label switches while the request is in flight.
            Text(if (isSaving) "Kaydediliyor..." else "Kaydet")
        }

        Spacer(Modifier.height(8.dp))
        // Back is disabled while saving, so navigation cannot start in the middle of a request.
        Button(
            onClick = onBack,
            enabled = !isSaving,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Geri")
        }
    }
}

/**
 * Turns dd.MM.yyyy text into (year, zero-based month, day), or null when the text does not fit
 * that shape.
 */
private fun parseBirthdate(value: String): Triple<Int, Int, Int>? {
    val parts = value.split(".")
    // Empty text splits into one part, so an unset birthdate returns null here.
    if (parts.size != 3) return null
    val dd = parts[0].toIntOrNull()
    val mm = parts[1].toIntOrNull()
    val yyyy = parts[2].toIntOrNull()
    if (dd == null || mm == null || yyyy == null) return null
    // Only coarse ranges are checked; the year may be any integer.
    if (dd !in 1..31 || mm !in 1..12) return null
    // Reorders to year first and shifts the month to zero-based, so "05.03.1990" becomes (1990, 2,
    // 5).
    return Triple(yyyy, mm - 1, dd)
}

/**
 * Inverse of parseBirthdate: takes a zero-based month and zero-pads each part, so (1990, 2, 5)
 * gives "05.03.1990"; Locale.US keeps the digits ASCII whatever the device locale is.
 */
internal fun formatBirthdate(year: Int, month: Int, day: Int): String =
    String.format(Locale.US, "%02d.%02d.%04d", day, month + 1, year)
