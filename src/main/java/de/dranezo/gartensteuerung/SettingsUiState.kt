/*
 * Snapshot of loaded automation rules plus an optional error text.
 */
package de.dranezo.gartensteuerung

data class SettingsUiState(
    val rules: List<AutomationRule> = emptyList(),
    val errorMessage: String? = null
)
