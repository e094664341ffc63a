/*
 * Customer as read from the API; every field is nullable, defaulting to null.
 */
package com.ralletia.jawpressureble.data.model

data class CustomerDto(
    val id: Int? = null,
    val name: String? = null,
    val surname: String? = null,
    val birthdate: String? = null,
    val gender: GenderDto? = null
)
