/*
 * Shows the customer list from the view model's collected state, with refresh, add, logout and a
 * per-card delete that first asks for confirmation in a dialog. Each card shows a name, an age and
 * a gender. The age comes from parsing the birthdate string against three ISO forms in turn.
 * Deletion runs in two steps: a card's button stores the customer in local state, and only the
 * dialog's confirm button passes its id to the view model. The loading flag disables the header
 * buttons and takes the place of the list.
 */
package com.ralletia.jawpressureble.ui.patient

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.ralletia.jawpressureble.data.model.CustomerDto
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.Period
import java.time.format.DateTimeFormatter

@Composable
fun PatientListScreen(
    modifier: Modifier = Modifier,
    onAddNewPatient: () -> Unit,
    onPatientClick: (String) -> Unit,
    onLogout: () -> Unit,
    viewModel: PatientListViewModel
) {
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    // Holds the customer waiting for confirmation. Being non-null is what shows the dialog, and
    // dismiss, cancel and confirm all reset it to null. It is kept with remember, so it survives
    // recomposition but not a configuration change.
    var pendingDeleteCustomer by remember { mutableStateOf<CustomerDto?>(null) }

    // When both name parts are null the joined string is empty, so the generic fallback is used.
    // Confirm calls deleteCustomer only if the customer has an id, but closes the dialog either
    // way.
    pendingDeleteCustomer?.let { customer ->
        AlertDialog(
            onDismissRequest = { pendingDeleteCustomer = null },
            title = { Text("Hasta sil") },
            text = {
                val fullName =
                    listOfNotNull(customer.name, customer.surname).joinToString(" ")
                        .ifBlank { "Bu hastayi" }
                Text("$fullName silinsin mi?")
            },
            confirmButton = {
                Button(
                    onClick = {
                        customer.id?.let(viewModel::deleteCustomer)
                        pendingDeleteCustomer = null
                    }
                ) {
                    Text("Sil")
                }
            },
            dismissButton = {
                OutlinedButton(onClick = { pendingDeleteCustomer = null }) {
                    Text("Iptal")
                }
            }
        )
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(16.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = "Hastalar",
                style = MaterialTheme.typography.headlineSmall
            )

            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // All three header buttons are disabled while isLoading is true, so no new load,
                // add or logout can start until the current state settles.
                Button(
                    onClick = viewModel::loadCustomers,
                    enabled = !uiState.isLoading
                ) {
                    Text("Listeyi Yenile")
                }
                Button(
                    onClick = onAddNewPatient,
                    enabled = !uiState.isLoading
                ) {
                    Text("Yeni Hasta Ekle")
                }
                // The logout callback runs first, then the whole task's activities are finished.
                // If the context chain holds no Activity, only the callback runs.
                OutlinedButton(
                    onClick = {
                        onLogout()
                        context.findActivity()?.finishAffinity()
                    },
                    enabled = !uiState.isLoading
                ) {
                    Text("Cikis")
                }
            }
        }

        Spacer(modifier = Modifier.height(12.dp))

        // Branch order sets priority: loading hides any error message, and the error branch shows
        // only when not loading. An empty customer list renders an empty LazyColumn with no
        // placeholder text.
        when {
            uiState.isLoading -> {
                Text(
                    text = "Yukleniyor...",
                    style = MaterialTheme.typography.bodyMedium
                )
            }

            uiState.errorMessage != null -> {
                // The non-null assertion relies on this branch being reached only when
                // errorMessage is not null.
                Text(
                    text = uiState.errorMessage!!,
                    color = MaterialTheme.colorScheme.error
                )
                Spacer(modifier = Modifier.height(8.dp))
                Button(
                    onClick = viewModel::loadCustomers
                ) {
                    Text("Tekrar Dene")
                }
            }

            else -> {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    val customers = uiState.customers
                    // A stable key lets Compose keep each row's identity across removals.
                    // Customers without an id fall back to their position. Tapping such a row does
                    // nothing, because navigation needs the id, which is passed as a string.
                    itemsIndexed(
                        items = customers,
                        key = { index, customer -> customer.id ?: index }
                    ) { _, customer ->
                        CustomerCard(
                            customer = customer,
                            onClick = { customer.id?.let { onPatientClick(it.toString()) } },
                            onDelete = { pendingDeleteCustomer = customer }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Renders one customer as a clickable card. The whole card triggers onClick, while the delete
 * button has its own handler.
 */
@Composable
private fun CustomerCard(
    customer: CustomerDto,
    onClick: () -> Unit,
    onDelete: () -> Unit
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // weight(1f) gives the text column the remaining width, so long names do not push the
            // delete button off the card.
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.Start
            ) {
                val fullName = listOfNotNull(customer.name, customer.surname).joinToString(" ")
                Text(
                    text = fullName.ifBlank { "(Isimsiz)" },
                    style = MaterialTheme.typography.titleMedium
                )

                Spacer(modifier = Modifier.height(4.dp))
                // Prefer the gender name, fall back to the short name, then to "-"
                val gender = customer.gender?.name?.ifBlank { customer.gender?.shortName ?: "" }?.ifBlank { "-" }
                    ?: customer.gender?.shortName?.ifBlank { "-" }
                    ?: "-"
                // A birthdate that is missing, unparseable or in the future gives a null age,
                // which is shown as "-".
                Text(
                    text = "Yas: ${calculateAge(customer.birthdate) ?: "-"} \u2022 " +
                        "Cinsiyet: $gender",
                    style = MaterialTheme.typography.bodyMedium
                )
            }

            // The delete button is disabled for customers without an id, because the confirm step
            // could not delete them anyway.
            OutlinedButton(
                onClick = onDelete,
                enabled = customer.id != null
            ) {
                Text("Sil")
            }
        }
    }
}

/**
 * Returns whole completed years between the parsed birthdate and today in the device's default
 * zone. Period.between counts only full years, so one day before the tenth birthday it yields 9.
 * Null, blank, unparseable and future dates all give null.
 */
private fun calculateAge(birthdate: String?): Int? {
    if (birthdate.isNullOrBlank()) return null

    val parsedDate = parseBirthdate(birthdate) ?: return null
    val today = LocalDate.now()
    if (parsedDate.isAfter(today)) return null

    return Period.between(parsedDate, today).years
}

/**
 * Tries a plain ISO date first, then a timestamp with an offset, then a timestamp without one, and
 * returns null if all three fail. The offset form keeps the calendar date in its own offset rather
 * than converting it to the device zone.
 */
private fun parseBirthdate(value: String): LocalDate? {
    return try {
        LocalDate.parse(value, DateTimeFormatter.ISO_LOCAL_DATE)
    } catch (e: Exception) {
        try {
            OffsetDateTime.parse(value).toLocalDate()
        } catch (e: Exception) {
            try {
                LocalDateTime.parse(value).toLocalDate()
            } catch (e: Exception) {
                null
            }
        }
    }
}

/**
 * Unwraps ContextWrapper layers through baseContext until an Activity appears. It returns null
 * once it reaches a context that is not a wrapper, such as a plain application context.
 */
private fun Context.findActivity(): Activity? {
    var current = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}
