/*
 * Holds the navigation route strings; each _ROUTE variant adds a {patientId} placeholder that
 * destinations read as a string argument.
 */
package com.ralletia.jawpressureble.navigation

object Routes {
    const val LOGIN = "login"
    const val PATIENT_LIST = "patient_list"
    const val PATIENT_DETAIL = "patient_detail"
    const val PATIENT_DETAIL_ROUTE = "patient_detail/{patientId}"
    const val PATIENT_FORM = "patient_form"
    const val MEASUREMENT = "measurement"
    const val MEASUREMENT_ROUTE = "measurement/{patientId}"
}
