/*
 * Polls the garden controller's API every ten seconds and publishes device and sensor data as one
 * immutable UI state flow. UI commands such as toggling a device or starting a timer call the API
 * service and then refresh at once, so the shown state always comes from the server's reply. The
 * two top-level helpers translate in both directions: toApiDeviceName turns UI device names into
 * API keys, and toDeviceState turns API status strings into flags. A failed request only sets
 * errorMessage and leaves the earlier device data in place.
 */
package de.dranezo.gartensteuerung

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MainViewModel : ViewModel() {

    private val _uiState = MutableStateFlow(MainUiState())
    val uiState: StateFlow<MainUiState> = _uiState.asStateFlow()

    /**
     * This is a getter, not a stored value, so each call reads AppContainer again; after
     * rebuildApiService, the next request uses the new service.
     */
    private val apiService get() = AppContainer.gartenApiService
    private val settingsRepository get() = AppContainer.settingsRepository

    init {
        // The loop runs in viewModelScope, so it ends when the ViewModel is cleared. A failed
        // fetch does not stop the loop, because fetchStatusAndSensors catches its own exceptions.
        viewModelScope.launch {
            while (isActive) {
                fetchStatusAndSensors()
                delay(10_000)
            }
        }
    }

    private suspend fun fetchStatusAndSensors() {
        try {
            // The two requests run one after the other. If either one throws, neither result is
            // applied and the previous state stays.
            val status = apiService.getStatus()
            val sensors = apiService.getSensors()

            _uiState.update {
                // A device missing from the response falls back to a default DeviceState instead
                // of keeping its previous value.
                it.copy(
                    lamp = status.devices["lamp"]?.toDeviceState() ?: DeviceState(),
                    treeLight = status.devices["tree"]?.toDeviceState() ?: DeviceState(),
                    water = status.devices["water"]?.toDeviceState() ?: DeviceState(),
                    vulcan = status.devices["vulcan"]?.toDeviceState() ?: DeviceState(),
                    sensorData = sensors,
                    errorMessage = null
                )
            }
        } catch (e: Exception) {
            _uiState.update { it.copy(errorMessage = "Update-Fehler: ${e.message}") }
        }
    }

    fun toggleDeviceState(deviceName: String) {
        viewModelScope.launch {
            try {
                // An unknown name throws IllegalArgumentException here. The catch below reports it
                // under the network error prefix.
                val currentDeviceState = getCurrentDeviceState(deviceName)
                // A device in timer mode counts as on. For example, status "timed" sets
                // isTimerActive to true, so the toggle sends turnDeviceOff.
                if (currentDeviceState.isManualOn || currentDeviceState.isTimerActive) {
                    apiService.turnDeviceOff(deviceName.toApiDeviceName())
                } else {
                    apiService.turnDeviceOn(deviceName.toApiDeviceName())
                }
                // The state is read back from the server rather than flipping the local flags.
                fetchStatusAndSensors()
            } catch (e: Exception) {
                _uiState.update { it.copy(errorMessage = "Netzwerk-Fehler: ${e.message}") }
            }
        }
    }

    fun startTimer(deviceName: String, durationInSeconds: Int) {
        viewModelScope.launch {
            try {
                apiService.setDeviceTimer(deviceName.toApiDeviceName(), TimerRequestBody(durationInSeconds))
                fetchStatusAndSensors()
            } catch (e: Exception) {
                _uiState.update { it.copy(errorMessage = "Netzwerk-Fehler: ${e.message}") }
            } finally {
                dismissTimerDialog() // Dialog immer schließen, egal was passiert
            }
        }
    }

    fun showTimerDialog(deviceName: String) { _uiState.update { it.copy(showTimerDialogForDevice = deviceName) } }
    fun dismissTimerDialog() { _uiState.update { it.copy(showTimerDialogForDevice = null) } }
    fun showSettingsDialog() { _uiState.update { it.copy(showSettingsDialog = true) } }
    fun dismissSettingsDialog() { _uiState.update { it.copy(showSettingsDialog = false) } }
    fun saveSettings(host: String, port: Int) {
        settingsRepository.saveHost(host)
        settingsRepository.savePort(port)
        // Both values are saved before the rebuild, and the fetch is launched afterwards, so it
        // goes through the service AppContainer holds after the rebuild.
        AppContainer.rebuildApiService()
        dismissSettingsDialog()
        viewModelScope.launch { fetchStatusAndSensors() }
    }

    fun getHost(): String = settingsRepository.host
    fun getPort(): Int = settingsRepository.port

    // Helper-Funktion, um den aktuellen Zustand eines Geräts zu bekommen
    private fun getCurrentDeviceState(deviceName: String): DeviceState {
        // This reads the current snapshot, which can be up to ten seconds old.
        return when (deviceName) {
            "Laterne" -> _uiState.value.lamp
            "Baumlicht" -> _uiState.value.treeLight
            "Wasser" -> _uiState.value.water
            "Vulkan" -> _uiState.value.vulcan
            else -> throw IllegalArgumentException("Unbekanntes Gerät: $deviceName")
        }
    }

    fun clearErrorMessage() {
        _uiState.update { it.copy(errorMessage = null) }
    }
}

// API-Status ("on", "timed") auf den UI-Zustand abbilden.
internal fun DeviceStatus.toDeviceState(): DeviceState {
    // Any status other than "on" or "timed" leaves both flags false, so the device shows as off.
    return DeviceState(isManualOn = this.status == "on", isTimerActive = this.status == "timed")
}

// Gerätenamen der UI in die Namen für die API-Aufrufe umwandeln.
internal fun String.toApiDeviceName(): String {
    // The API knows the devices as lamp, tree, water and vulcan; any other name is only lowercased.
    return when (this) {
        "Laterne" -> "lamp"
        "Baumlicht" -> "tree"
        "Wasser" -> "water"
        "Vulkan" -> "vulcan"
        else -> this.lowercase()
    }
}
