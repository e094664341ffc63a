/*
 * Builds the app's navigation graph of five string routes, starting at whichever destination the
 * caller passes in. Login leads to the patient list, which can open the form, open a patient
 * detail route with the id in the path, or log out back to login. One LoginViewModel handles both
 * login and logout, while the list gets its view model per destination.
 */
package com.ralletia.jawpressureble.navigation

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.ralletia.jawpressureble.ui.login.LoginScreen
import com.ralletia.jawpressureble.ui.login.LoginViewModel
import com.ralletia.jawpressureble.ui.patient.PatientFormScreen
import com.ralletia.jawpressureble.ui.patient.PatientListScreen
import com.ralletia.jawpressureble.ui.patient.PatientListViewModel

@Composable
fun AppNavGraph(
    navController: NavHostController,
    loginViewModel: LoginViewModel,
    startDestination: String,
    modifier: Modifier = Modifier,
) {
    NavHost(
        navController = navController,
        startDestination = startDestination,
        modifier = modifier,
    ) {
        composable("login") {
            LoginScreen(
                viewModel = loginViewModel,
                onLoginSuccess = {
                    navController.navigate("patient_list") {
                        // Removing login from the back stack means pressing back on the list exits
                        // rather than returning to login, and single-top stops a repeated success
                        // callback from stacking list copies.
                        popUpTo("login") { inclusive = true }
                        launchSingleTop = true
                    }
                },
            )
        }

        composable("patient_list") {
            // Inside a NavHost destination, viewModel() is scoped to this back stack entry.
            val vm: PatientListViewModel = viewModel()
            PatientListScreen(
                viewModel = vm,
                onAddNewPatient = { navController.navigate("patient_form") },
                onPatientClick = { id -> navController.navigate("patient_detail/$id") },
                onLogout = {
                    loginViewModel.logout()
                    navController.navigate("login") {
                        // Logout runs first, then clearing the list means back from login cannot
                        // reopen it.
                        popUpTo("patient_list") { inclusive = true }
                        launchSingleTop = true
                    }
                },
            )
        }

        // Both back and save only pop, so the form returns nothing to the list here.
        composable("patient_form") {
            PatientFormScreen(
                onBack = { navController.popBackStack() },
                onSave = { navController.popBackStack() },
            )
        }

        // Ids are inserted as text, so id 42 becomes the route patient_detail/42.
        composable(
            "patient_detail/{patientId}",
            arguments = listOf(navArgument("patientId") { type = NavType.StringType }),
        ) {
            // The destination object is built with the controller, then called with this lambda's
            // scope receiver and back stack entry.
            PatientDetailDestination(navController)(this, it)
        }

        composable(
            "measurement/{patientId}",
            arguments = listOf(navArgument("patientId") { type = NavType.StringType }),
        ) {
            MeasurementDestination(navController)(this, it)
        }
    }
}
