/*
 * Describes an employee group by id, name and detail, all optional.
 */
package com.ralletia.jawpressureble.data.model

data class EmployeeGroupDto(
    val id: Int? = null,
    val name: String? = null,
    val detail: String? = null
)
