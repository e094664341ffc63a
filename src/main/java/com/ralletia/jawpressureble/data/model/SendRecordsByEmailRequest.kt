/*
 * Wraps a single non-null record id as the request's only field.
 */
package com.ralletia.jawpressureble.data.model

data class SendRecordsByEmailRequest(
    val recordId: Int
)
