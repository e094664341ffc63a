/*
 * Shows a birthdate chooser inside a card. A spinner-style Android DatePicker writes the chosen
 * year, month and day into caller-owned states as the user scrolls. Cancel only clears
 * showDatePicker, so birthdate stays as it was. Confirm first formats the three stored values into
 * birthdate and then clears showDatePicker.
 */
package com.ralletia.jawpressureble.ui.patient

import android.widget.DatePicker
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

private class BirthdateColumnContent(
    private val dateYear: MutableState<Int>,
    private val dateMonth: MutableState<Int>,
    private val dateDay: MutableState<Int>,
    private val showDatePicker: MutableState<Boolean>,
    private val birthdate: MutableState<String>
) {
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(text = "Doğum Tarihi Seç", style = MaterialTheme.typography.titleMedium)
            Spacer(modifier = Modifier.height(8.dp))

            // The factory runs once, when the view is created, so the spinners start from the
            // state values at that moment. With no update block, later outside changes to those
            // states do not move the spinners.
            AndroidView(factory = { ctx ->
                DatePicker(ctx).apply {
                    calendarViewShown = false

                    spinnersShown = true
                    // The listener fires on every spinner change, so the states already hold the
                    // shown date before either button is pressed.
                    init(
                        dateYear.value,
                        dateMonth.value,
                        dateDay.value
                    ) { _, year, month, day ->
                        dateYear.value = year
                        // DatePicker months are zero-based, so March is stored as 2 and passed to
                        // formatBirthdate unchanged.
                        dateMonth.value = month
                        dateDay.value = day
                    }
                }
            }, modifier = Modifier.fillMaxWidth())

            Spacer(Modifier.height(12.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                TextButton(
                    onClick = { showDatePicker.value = false },
                    content = { Text("İptal") }
                )
                // The weighted spacer takes the leftover width, pushing the confirm button to the
                // right edge while cancel stays on the left.
                Spacer(modifier = Modifier.weight(1.0f))
                Button(onClick = {
                    birthdate.value =
                        formatBirthdate(
                            dateYear.value,
                            dateMonth.value,
                            dateDay.value
                        )
                    showDatePicker.value = false
                }, content = { Text("Tamam") })
            }
        }
    }
}
