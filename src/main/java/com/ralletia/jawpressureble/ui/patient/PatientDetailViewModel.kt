/*
 * Loads one patient's jaw-pressure records from ApiClient.apiService into a StateFlow of
 * PatientDetailUiState. loadRecords marks the state as loading and clears any error. It then
 * either replaces the whole state with the fetched records or keeps the old records and sets an
 * error message.
 */
package com.ralletia.jawpressureble.ui.patient

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralletia.jawpressureble.data.model.JawPressureRecordDto
import com.ralletia.jawpressureble.services.ApiClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

data class PatientDetailUiState(
    val records: List<JawPressureRecordDto> = emptyList(),
    val isLoading: Boolean = false,
    val errorMessage: String? = null
)

class PatientDetailViewModel : ViewModel() {

    private val _uiState = MutableStateFlow(PatientDetailUiState())
    val uiState: StateFlow<PatientDetailUiState> = _uiState.asStateFlow()

    fun loadRecords(patientId: String) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)
            try {
                val records = ApiClient.apiService.getJawPressureRecords(patientId).data
                // A fresh state also resets isLoading to false and errorMessage to null.
                _uiState.value = PatientDetailUiState(records = records)
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    errorMessage = e.message ?: "Kayitlar yuklenemedi."
                )
            }
        }
    }
}
