/*
 * Holds new-customer fields; only name and surname are required.
 */
package com.ralletia.jawpressureble.data.model

data class CustomerCreateDto(
    val name: String,
    val surname: String,
    val birthdate: String? = null,
    val genderId: Int? = null
)
