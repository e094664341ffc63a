/*
 * Shows the measurement screen for a back-stack entry. It reads the patient id argument, gets a
 * view model built by a factory from the nav controller's context, and makes back pop the stack.
 */
package com.ralletia.jawpressureble.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralletia.jawpressureble.ui.measurement.MeasurementScreen
import com.ralletia.jawpressureble.ui.measurement.MeasurementViewModel
import com.ralletia.jawpressureble.ui.measurement.MeasurementViewModelFactory

class MeasurementDestination(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // A missing arguments bundle or a missing patientId key gives an empty string, so the
        // screen always gets a non-null id.
        val patientId = backStackEntry.arguments?.getString("patientId") ?: ""
        val viewModel: MeasurementViewModel =
            viewModel(factory = MeasurementViewModelFactory(navController.context))

        MeasurementScreen(
            viewModel = viewModel,
            onBack = { navController.popBackStack() },
            patientId = patientId
        )
    }
}
