/*
 * Request payload that carries only a duration for a timer call.
 */
package de.dranezo.gartensteuerung

data class TimerRequestBody(val duration: Int)
