/*
 * Carries one jaw-pressure record; every field has a default, so a record can be built from any
 * subset of values.
 */
package com.ralletia.jawpressureble.data.model

data class JawPressureRecordDto(
    val id: Int? = null,
    val customerId: Int? = null,
    val deviceId: Int? = null,
    val deviceName: String? = null,
    val startedAt: String? = null,
    val sampleRateHz: Int? = null,
    val points: List<JawPressurePointDto> = emptyList(),
    val isActive: Boolean? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val deletedAt: String? = null,
    val recordedAt: String? = null,
    val maxForce: Double = 0.0,
    val durationSec: Double? = null,
    val maxValue: Double? = null,
    val minValue: Double? = null,
    val avgValue: Double? = null
)
