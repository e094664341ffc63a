/*
 * Immutable snapshot of the login screen: form fields, loading and error flags, and the token from
 * a successful login.
 */
package com.ralletia.jawpressureble.ui.login

data class LoginUiState(
    val email: String = "",
    val password: String = "",
    val rememberPassword: Boolean = false,
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val token: String? = null
)
