/*
 * Holds one page of records with its total, limit and offset.
 */
package com.ralletia.jawpressureble.data.model

data class JawPressureRecordsResponse(
    val total: Int? = null,
    val limit: Int? = null,
    val offset: Int? = null,
    val data: List<JawPressureRecordDto> = emptyList()
)
