/*
 * Returns a MeasurementViewModel built with the given Context for any requested class, relying on
 * the unchecked cast.
 */
package com.ralletia.jawpressureble.ui.measurement

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class MeasurementViewModelFactory(private val context: Context) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = MeasurementViewModel(context) as T
}
