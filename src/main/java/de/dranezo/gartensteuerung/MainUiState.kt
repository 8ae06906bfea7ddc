package de.dranezo.gartensteuerung

// Ein zusammengefasster Zustand für die gesamte UI
data class MainUiState(
    val lamp: DeviceState = DeviceState(),
    val treeLight: DeviceState = DeviceState(),
    val water: DeviceState = DeviceState(),
    val vulcan: DeviceState = DeviceState(),
    val sensorData: SensorData? = null, // Sensordaten sind immer optional
    val errorMessage: String? = null,   // Fehlermeldung ist immer optional
    val showTimerDialogForDevice: String? = null, // Welches Gerät den Timer-Dialog anzeigt
    val showSettingsDialog: Boolean = false // Steuert den Einstellungs-Dialog
)
