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
    val deletedAt: String? = null
)
