/*
 * Automation rule for one device, sent to and read from the automation endpoints.
 */
package de.dranezo.gartensteuerung

data class AutomationRule(
    val device: String,
    val type: String,
    val duration: Int,
    val threshold: Int? = null
)
