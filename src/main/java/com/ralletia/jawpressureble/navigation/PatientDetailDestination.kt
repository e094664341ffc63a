/*
 * Shows a patient's detail screen for a back-stack entry. It passes on the patientId argument and
 * a default-created view model, and turns the screen's callbacks into navigation: start
 * measurement pushes the measurement route, and back pops the stack.
 */
package com.ralletia.jawpressureble.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralletia.jawpressureble.ui.patient.PatientDetailScreen
import com.ralletia.jawpressureble.ui.patient.PatientDetailViewModel

class PatientDetailDestination(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // If the argument is absent, the id falls back to an empty string instead of null.
        val patientId = backStackEntry.arguments?.getString("patientId") ?: ""
        val viewModel: PatientDetailViewModel = viewModel()

        PatientDetailScreen(
            patientId = patientId,
            onStartMeasurement = { navController.navigate("measurement/$it") },
            onBack = { navController.popBackStack() },
            viewModel = viewModel
        )
    }
}
