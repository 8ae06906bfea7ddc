/*
 * Loads, adds and removes automation rules through the shared API service and publishes the
 * results as a SettingsUiState flow. Loading starts as soon as the view model is created. After
 * each successful add or remove, the full list is fetched again rather than edited locally. A
 * failure keeps the previous rules and only sets a German error text, which stays until the next
 * successful load or a call to clearErrorMessage.
 */
package de.dranezo.gartensteuerung

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SettingsViewModel : ViewModel() {

    private val _uiState = MutableStateFlow(SettingsUiState())
    val uiState: StateFlow<SettingsUiState> = _uiState.asStateFlow()

    /**
     * The getter reads the service on every access, so each request uses whatever service
     * AppContainer holds at that moment.
     */
    private val apiService: GartenApiService
        get() = AppContainer.gartenApiService

    init {
        loadAutomationRules()
    }

    fun loadAutomationRules() {
        viewModelScope.launch {
            try {
                val rules = apiService.getAutomationRules()
                _uiState.update { it.copy(rules = rules, errorMessage = null) }
            } catch (e: Exception) {
                _uiState.update { it.copy(errorMessage = "Fehler beim Laden der Regeln: ${e.message}") }
            }
        }
    }

    fun addAutomationRule(rule: AutomationRule) {
        viewModelScope.launch {
            try {
                apiService.addAutomationRule(rule)
                loadAutomationRules() // Regeln neu laden
            } catch (e: Exception) {
                _uiState.update { it.copy(errorMessage = "Fehler beim Hinzufügen der Regel: ${e.message}") }
            }
        }
    }

    fun removeAutomationRule(device: String, type: String) {
        viewModelScope.launch {
            try {
                apiService.removeAutomationRule(device, type)
                loadAutomationRules() // Regeln neu laden
            } catch (e: Exception) {
                _uiState.update { it.copy(errorMessage = "Fehler beim Löschen der Regel: ${e.message}") }
            }
        }
    }

    fun clearErrorMessage() {
        _uiState.update { it.copy(errorMessage = null) }
    }
}
