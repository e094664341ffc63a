/*
 * Wraps one new-customer payload under a single customer property.
 */
package com.ralletia.jawpressureble.data.model

data class CreateCustomerRequest(
    val customer: CustomerCreateDto
)
