/*
 * Builds the app's objects at launch and picks the first screen. ApiClient is initialised first,
 * then a SessionManager and an AuthRepository feed a LoginViewModel created through a viewModels
 * factory. The saved token is read once, blocking, before any UI is set. AppNavGraph then gets a
 * new nav controller, that same view model and the chosen start route.
 */
package com.ralletia.jawpressureble

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.compose.rememberNavController
import com.ralletia.jawpressureble.data.auth.AuthRepository
import com.ralletia.jawpressureble.data.auth.SessionManager
import com.ralletia.jawpressureble.navigation.AppNavGraph
import com.ralletia.jawpressureble.services.ApiClient
import com.ralletia.jawpressureble.ui.login.LoginViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ApiClient.init runs before ApiClient.apiService is read two lines down.
        ApiClient.init(this)
        val sessionManager = SessionManager(applicationContext)
        val authRepository = AuthRepository(ApiClient.apiService, sessionManager)
        // The factory lambda runs only when no LoginViewModel is held for this activity yet, so an
        // existing view model keeps the repository it was built with.
        val loginViewModel: LoginViewModel by viewModels {
            viewModelFactory { initializer { LoginViewModel(authRepository) } }
        }
        // A saved token skips the login screen.
        val savedToken = runBlocking { loginViewModel.savedTokenFlow().first() }
        // Null, empty and whitespace-only tokens all count as absent, so each of them starts on
        // "login".
        val startDestination = if (savedToken.isNullOrBlank()) "login" else "patient_list"

        setContent {
            MaterialTheme {
                Surface {
                    AppNavGraph(rememberNavController(), loginViewModel, startDestination)
                }
            }
        }
    }
}
