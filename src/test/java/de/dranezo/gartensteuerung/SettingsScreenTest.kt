/*
 * Opens the settings screen from MainActivity and checks it against the controller's automation
 * rules. Robolectric only records the intent for SettingsActivity, so the test launches it itself,
 * then adds and deletes a rule and finally triggers a rejected add. Rules are seeded and checked
 * through the API service.
 */
package de.dranezo.gartensteuerung

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule(order = 0)
    val controllerRule = ControllerRule()

    @get:Rule(order = 1)
    val composeRule = createAndroidComposeRule<MainActivity>()

    private val api get() = AppContainer.gartenApiService

    private fun field(label: String) = composeRule.onNode(hasSetTextAction() and hasText(label))

    @Test
    fun automationRulesAreListedAddedAndRemoved() {
        // Seeded before the screen opens, so it must appear when the screen first loads the rules.
        runBlocking { api.addAutomationRule(AutomationRule("lamp", "time", 60, 30)) }
        composeRule.onNodeWithText("Einstellungen").performClick()
        // The intent that the tap recorded, used to check the target and then to launch it.
        val started = shadowOf(composeRule.activity.application).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, started.component?.className)
        ActivityScenario.launch<SettingsActivity>(started).use {
            val lampRule = "lamp (time): Dauer 60, Schwellwert 30"
            composeRule.waitForText(lampRule)

            field("Gerät").performTextReplacement("water")
            field("Typ").performTextReplacement("time")
            field("Dauer").performTextReplacement("90")
            composeRule.onNodeWithText("Hinzufügen").performClick()
            // The threshold was left empty, so no "Schwellwert" suffix appears.
            composeRule.waitForText("water (time): Dauer 90")

            // Finds the delete button in the same row as the lamp rule's text.
            composeRule.onNode(hasText("Löschen") and hasAnySibling(hasText(lampRule))).performClick()
            composeRule.waitForText(lampRule, shown = false)
            // Only the added rule remains, and it has no threshold.
            assertEquals(listOf(AutomationRule("water", "time", 90)), runBlocking { api.getAutomationRules() })

            // The controller knows no such device and answers 404.
            field("Gerät").performTextReplacement("garage")
            // Type and duration still hold "time" and "90", so only the device differs.
            composeRule.onNodeWithText("Hinzufügen").performClick()
            composeRule.waitForToast("Fehler beim Hinzufügen der Regel: ")
        }
    }
}
