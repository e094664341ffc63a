/*
 * Credentials body for the employee login call; both fields are required.
 */
package com.ralletia.jawpressureble.data.model

data class LoginRequest(
    val email: String,
    val password: String
)
