/*
 * Holds the customer list for the patient screen as a StateFlow and loads it as soon as the view
 * model is created. loadCustomers sets a loading state, then either a success state or an error
 * state. deleteCustomer calls the delete endpoint and, on success, reloads the whole list instead
 * of editing it locally.
 */
package com.ralletia.jawpressureble.ui.patient

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralletia.jawpressureble.data.model.CustomerDto
import com.ralletia.jawpressureble.services.ApiClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

data class PatientListUiState(
    val customers: List<CustomerDto> = emptyList(),
    val isLoading: Boolean = false,
    val errorMessage: String? = null
)

class PatientListViewModel : ViewModel() {

    private val _uiState = MutableStateFlow(PatientListUiState())
    val uiState: StateFlow<PatientListUiState> = _uiState.asStateFlow()

    init {
        loadCustomers()
    }

    fun loadCustomers() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)
            try {
                // On success a fresh state replaces the old one, so isLoading and errorMessage
                // return to their defaults.
                _uiState.value = PatientListUiState(customers = ApiClient.apiService.getCustomers())
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    errorMessage = e.message ?: "Hastalar yuklenemedi."
                )
            }
        }
    }

    fun deleteCustomer(id: Int) {
        viewModelScope.launch {
            try {
                ApiClient.apiService.deleteCustomer(id)
                loadCustomers()
            } catch (e: Exception) {
                // A failed delete sets only the error; the list and isLoading stay as they were.
                _uiState.value = _uiState.value.copy(errorMessage = e.message ?: "Hasta silinemedi.")
            }
        }
    }
}
