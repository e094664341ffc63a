/*
 * Holds a patient's id, name, surname, age and gender, all required.
 */
package com.ralletia.jawpressureble.data.model

data class Patient(
    val id: String,
    val name: String,
    val surname: String,
    val age: Int,
    val gender: Gender
)
