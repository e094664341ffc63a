/*
 * Carries one jaw pressure recording; every field except customerId has a default.
 */
package com.ralletia.jawpressureble.data.model

data class CreateJawPressureRecordRequest(
    val customerId: Int,
    val deviceId: String? = null,
    val startedAt: String? = null,
    val sampleRateHz: Int? = null,
    val points: List<JawPressurePointDto> = emptyList(),
    val toothNumber: Int? = null
)
