/*
 * Holds one employee record whose fields are all nullable and default to null.
 */
package com.ralletia.jawpressureble.data.model

/**
 * The nested employeeGroup and language objects sit beside their id fields, and nothing here
 * checks that the two agree.
 */
data class EmployeeDto(
    val id: Int? = null,
    val title: String? = null,
    val name: String? = null,
    val surname: String? = null,
    val changepassword: String? = null,
    val mobilePhone: String? = null,
    val email: String? = null,
    val isActive: Boolean? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val deletedAt: String? = null,
    val languageId: Int? = null,
    val employeeGroupId: Int? = null,
    val employeeGroup: EmployeeGroupDto? = null,
    val language: LanguageDto? = null
)
