package de.dranezo.gartensteuerung

import com.google.gson.annotations.SerializedName

// --- Antwort-Klassen für den Status ---
data class DeviceStatus(
    val name: String,
    val status: String,
    @SerializedName("remaining_time")
    val remainingTime: Int? // Kann null sein
)
