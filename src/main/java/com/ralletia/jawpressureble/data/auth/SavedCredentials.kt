/*
 * Groups an email, a password and a remember-password flag as one value.
 */
package com.ralletia.jawpressureble.data.auth

data class SavedCredentials(
    val email: String,
    val password: String,
    val rememberPassword: Boolean
)
