package de.dranezo.gartensteuerung

// API-Status ("on", "timed") auf den UI-Zustand abbilden.
internal fun DeviceStatus.toDeviceState(): DeviceState {
    // Any other status, e.g. "off", yields both flags false.
    return DeviceState(isManualOn = this.status == "on", isTimerActive = this.status == "timed")
}

// Gerätenamen der UI in die Namen für die API-Aufrufe umwandeln.
internal fun String.lowercaseApi(): String {
    // The API knows the devices as lamp, tree, water and vulcan; any other name is only lowercased.
    return when (this) {
        "Laterne" -> "lamp"
        "Baumlicht" -> "tree"
        "Wasser" -> "water"
        "Vulkan" -> "vulcan"
        else -> this.lowercase()
    }
}
