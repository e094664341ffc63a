/*
 * Keeps the login screen state in one StateFlow and changes it from user input, saved credentials
 * and repository calls. Each handler swaps in a copy of the current state, so observers see one
 * whole snapshot per change. The init collector fills in fields from stored credentials. login()
 * checks the input, turns isLoading on, then stores either the returned token or an error message.
 * The token stays set until consumeToken clears it.
 */
package com.ralletia.jawpressureble.ui.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.ralletia.jawpressureble.data.auth.AuthRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class LoginViewModel(
    private val repository: AuthRepository
) : ViewModel() {

    /**
     * Only this class writes the mutable flow. The UI reads the read-only view below.
     */
    private val _uiState = MutableStateFlow(LoginUiState())
    val uiState: StateFlow<LoginUiState> = _uiState.asStateFlow()

    fun onEmailChange(value: String) {
        // Editing a field clears any earlier error.
        _uiState.value = _uiState.value.copy(
            email = value,
            errorMessage = null
        )
    }

    init {
        // Runs for the ViewModel's lifetime and never overwrites typed input. If the user typed
        // "a@b" before saved "x@y" arrives, email stays "a@b". A saved password is used only when
        // its rememberPassword is true and the field is blank.
        viewModelScope.launch {
            repository.credentialsFlow().collect { saved ->
                if (saved != null) {
                    val current = _uiState.value
                    val nextEmail = if (current.email.isBlank()) saved.email else current.email
                    val nextPassword = if (saved.rememberPassword && current.password.isBlank()) {
                        saved.password
                    } else {
                        current.password
                    }
                    // The remember flag always follows the saved value, even if the user toggled
                    // it.
                    val nextRemember = saved.rememberPassword

                    if (
                        nextEmail != current.email ||
                        nextPassword != current.password ||
                        nextRemember != current.rememberPassword
                    ) {
                        _uiState.value = current.copy(
                            email = nextEmail,
                            password = nextPassword,
                            rememberPassword = nextRemember
                        )
                    }
                }
            }
        }
    }

    fun onPasswordChange(value: String) {
        _uiState.value = _uiState.value.copy(
            password = value,
            errorMessage = null
        )
    }

    fun onRememberPasswordChange(value: Boolean) {
        _uiState.value = if (value) {
            _uiState.value.copy(rememberPassword = true)
        } else {
            // Unchecking also wipes the password already entered.
            _uiState.value.copy(
                rememberPassword = false,
                password = ""
            )
        }
    }

    fun login() {
        // Values are read before launching, so edits made during the request are not sent. Only
        // email is trimmed, so "  " counts as empty.
        val email = _uiState.value.email.trim()
        val password = _uiState.value.password
        val rememberPassword = _uiState.value.rememberPassword

        if (email.isEmpty() || password.isEmpty()) {
            _uiState.value = _uiState.value.copy(
                errorMessage = "E-posta ve şifre zorunludur."
            )
            return
        }

        viewModelScope.launch {
            // isLoading is set inside the coroutine, just before the suspending call.
            _uiState.value = _uiState.value.copy(
                isLoading = true,
                errorMessage = null
            )
            try {
                val response = repository.login(
                    email = email,
                    password = password,
                    rememberPassword = rememberPassword
                )
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    token = response.token
                )
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    errorMessage = e.message ?: "Giriş başarısız."
                )
            }
        }
    }

    fun consumeToken() {
        // Lets the UI treat the token as a one-time event. Until this runs, every new collector
        // sees the same token.
        _uiState.value = _uiState.value.copy(token = null)
    }

    fun observeSavedToken() {
        // Each call starts another collector, so calling it twice prints twice per emission.
        viewModelScope.launch {
            repository.tokenFlow().collect { savedToken ->
                if (!savedToken.isNullOrBlank()) {
                    println("SAVED TOKEN: [redacted]")
                }
            }
        }
    }

    /**
     * Hands back the repository flow directly, outside uiState.
     */
    fun savedTokenFlow() = repository.tokenFlow()

    fun logout() {
        // Nothing in uiState changes here. The launched call is cancelled if the ViewModel is
        // cleared first.
        viewModelScope.launch {
            repository.logout()
        }
    }
}
