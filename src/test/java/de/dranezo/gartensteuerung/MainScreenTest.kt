/*
 * Drives MainActivity against a fresh controller process for each test and checks the screen
 * against that controller's state. A device's state is read from the colour of its placeholder
 * image, and the controller's own state is read back through the API service. Some changes are
 * made behind the app's back and only appear after the next poll, which the tests bring about by
 * advancing the main looper. Rule order matters: the controller and setting must exist before the
 * activity starts.
 */
package de.dranezo.gartensteuerung

import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainScreenTest {
    @get:Rule(order = 0)
    val controllerRule = ControllerRule()

    @get:Rule(order = 1)
    val composeRule = createAndroidComposeRule<MainActivity>()

    private val api get() = AppContainer.gartenApiService

    /** The colour at the left edge of a device image: which placeholder it shows (src/main/res/drawable). */
    private fun colorOf(image: String): Int {
        // Captures only the image node with that content description, so the pixel comes from that
        // device's image.
        val bitmap = composeRule.onNodeWithContentDescription(image).captureToImage().asAndroidBitmap()
        // Takes the pixel at x = 4, halfway down the image.
        return bitmap.getPixel(4, bitmap.height / 2)
    }

    /**
     * Polls for up to 10 s, because a tap or poll only changes the image after the controller
     * answers.
     */
    private fun waitForColor(image: String, color: Int) = composeRule.waitUntil(10_000) { colorOf(image) == color }

    /**
     * Blocks the test thread until the controller's status arrives; getValue fails if the device
     * is missing from the answer.
     */
    private fun status(device: String) = runBlocking { api.getStatus() }.devices.getValue(device)

    @Test
    fun liveViewShowsSensorsAndDeviceStates() {
        composeRule.waitForText(SENSOR_TEXT)
        composeRule.onNodeWithText("Garten Steuerung").assertExists()
        listOf("Laterne", "Baumlicht", "Wasser", "Vulkan").forEach { composeRule.onNodeWithText(it).assertExists() }
        // Every device starts off and without a timer.
        assertEquals(LAMP_OFF, colorOf("Laterne Manuell"))
        assertEquals(STOPWATCH, colorOf("Baumlicht Timer"))

        runBlocking {
            // These calls bypass the app, so the screen only learns of them through polling.
            api.turnDeviceOn("lamp")
            api.setDeviceTimer("tree", TimerRequestBody(60))
        }
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS) // the next poll
        waitForColor("Laterne Manuell", LAMP_ON)
        assertEquals(TREE_TIMED, colorOf("Baumlicht Timer"))
        // A timer sets the device to not-on on the controller, so the manual image keeps showing
        // off while the timer image shows timed.
        assertEquals(TREE_OFF, colorOf("Baumlicht Manuell"))
    }

    @Test
    fun tappingADeviceSwitchesItOnAndOff() {
        composeRule.waitForText(SENSOR_TEXT)
        composeRule.onNodeWithContentDescription("Laterne Manuell").performClick()
        waitForColor("Laterne Manuell", LAMP_ON)
        assertEquals("on", status("lamp").status)

        composeRule.onNodeWithContentDescription("Laterne Manuell").performClick()
        waitForColor("Laterne Manuell", LAMP_OFF)
        assertEquals("off", status("lamp").status)
    }

    @Test
    fun timerDialogStartsATimerOnTheController() {
        composeRule.waitForText(SENSOR_TEXT)
        composeRule.onNodeWithContentDescription("Baumlicht Timer").performClick()
        composeRule.onNodeWithText("Abbrechen").performClick()
        composeRule.onNodeWithText("Timer für Baumlicht").assertDoesNotExist()
        // Cancelling sends no timer.
        assertEquals("off", status("tree").status)

        composeRule.onNodeWithContentDescription("Baumlicht Timer").performClick()
        composeRule.onNodeWithText("30s").performClick()
        waitForColor("Baumlicht Timer", TREE_TIMED)
        composeRule.onNodeWithText("Timer für Baumlicht").assertDoesNotExist()
        val tree = status("tree")
        assertEquals("timed", tree.status)
        // The controller rounds the remaining seconds up, so a fresh 30 s timer reads 30 and never
        // 0.
        assertTrue(tree.remainingTime!! in 1..30)

        // A timed device counts as on: tapping it switches it off.
        composeRule.onNodeWithContentDescription("Baumlicht Manuell").performClick()
        waitForColor("Baumlicht Timer", STOPWATCH)
        assertEquals("off", status("tree").status)
    }

    @Test
    fun settingsDialogMovesTheAppToAnotherController() {
        // A second controller whose file holds only a temperature reading, so the new readings are
        // distinguishable from SENSOR_TEXT.
        Controller("temperature=5\n").use { other ->
            composeRule.waitForText(SENSOR_TEXT)
            composeRule.onNodeWithText("⚙️").performClick()
            composeRule.onNode(hasSetTextAction() and hasText("Host")).assert(hasText("127.0.0.1"))
            val port = composeRule.onNode(hasSetTextAction() and hasText("Port"))
            port.assert(hasText(controllerRule.controller.port.toString()))

            // "80x" is not a number, so saving is refused and the dialog stays open.
            port.performTextReplacement("80x")
            composeRule.onNodeWithText("Speichern").performClick()
            composeRule.onNodeWithText("Speichern").assertExists()

            port.performTextReplacement(other.port.toString())
            composeRule.onNodeWithText("Speichern").performClick()
            composeRule.onNodeWithText("Speichern").assertDoesNotExist()
            composeRule.waitForText("5,0°C, 0%, 0lx") // missing readings show as 0
            // The new port was also saved to the settings.
            assertEquals(other.port, AppContainer.settingsRepository.port)

            composeRule.onNodeWithText("⚙️").performClick()
            composeRule.onNodeWithText("Abbrechen").performClick()
            // Cancel closes the dialog without saving.
            composeRule.onNodeWithText("Speichern").assertDoesNotExist()
        }
    }

    @Test
    fun failedCallsShowOneToastEachAndKeepTheValues() {
        composeRule.waitForText(SENSOR_TEXT)
        // Stops the controller process, so every following call fails.
        controllerRule.controller.close()

        composeRule.onNodeWithContentDescription("Wasser Timer").performClick()
        composeRule.onNodeWithText("10s").performClick()
        composeRule.waitForToast("Netzwerk-Fehler: ")
        composeRule.onNodeWithText("Timer für Wasser").assertDoesNotExist()

        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS) // the next poll
        composeRule.waitForToast("Update-Fehler: ")
        // One toast for the failed timer call and one for the failed poll, with no repeats.
        assertEquals(2, ShadowToast.shownToastCount())
        // A failed poll keeps the last readings on screen.
        composeRule.onNodeWithText(SENSOR_TEXT).assertExists()
    }

    private companion object {
        // The placeholders' colours.
        val LAMP_OFF = 0xFF5D4E1F.toInt()
        val LAMP_ON = 0xFFFFD54F.toInt()
        val TREE_OFF = 0xFF1B4D2E.toInt()
        val TREE_TIMED = 0xFF2E7D32.toInt()
        val STOPWATCH = 0xFF9E9E9E.toInt()
    }
}
