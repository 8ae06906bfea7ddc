package de.dranezo.gartensteuerung

// API-Status ("on", "timed") auf den UI-Zustand abbilden.
internal fun DeviceStatus.toDeviceState(): DeviceState {
    // Any other status, e.g. "off", yields both flags false.
    return DeviceState(isManualOn = this.status == "on", isTimerActive = this.status == "timed")
}

// Gerätenamen der UI in die Namen für die API-Aufrufe umwandeln.
internal fun String.lowercaseApi(): String {
    // Only "Baumlicht" is mapped; "Wasser" becomes "wasser".
    return when (this) {
        "Baumlicht" -> "tree"
        else -> this.lowercase()
    }
}
