/*
 * Two display flags for one device: manual switch and running timer.
 */
package de.dranezo.gartensteuerung

data class DeviceState(
    val isManualOn: Boolean = false,
    val isTimerActive: Boolean = false
)
