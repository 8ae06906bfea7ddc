/*
 * Status response mapping each device key to its reported status.
 */
package de.dranezo.gartensteuerung

data class GartenStatus(
    val devices: Map<String, DeviceStatus>
)
