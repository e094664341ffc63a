/*
 * Pairs one Double value with a Long tMillis, and either may be null.
 */
package com.ralletia.jawpressureble.data.model

data class JawPressurePointDto(
    val value: Double? = null,
    val tMillis: Long? = null
)
