/*
 * Holds one set of readings, any of which may be null.
 */
package de.dranezo.gartensteuerung

data class SensorData(
    val temperature: Float?,
    val humidity: Float?,
    val pressure: Float?,
    val light: Float?
)
