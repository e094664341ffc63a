/*
 * Carries a gender's id, name and short name, each optional.
 */
package com.ralletia.jawpressureble.data.model

data class GenderDto(
    val id: Int? = null,
    val name: String? = null,
    val shortName: String? = null
)
