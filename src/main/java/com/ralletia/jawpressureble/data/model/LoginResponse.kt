/*
 * Pairs a non-null token with an employee that may be null.
 */
package com.ralletia.jawpressureble.data.model

data class LoginResponse(
    val employee: EmployeeDto?,
    val token: String
)
