package de.dranezo.gartensteuerung

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.rules.ExternalResource
import org.robolectric.shadows.ShadowToast
import java.io.File

const val SENSORS = "temperature=21.46\nhumidity=55.5\npressure=1013.2\nlight=1200\n"
const val SENSOR_TEXT = "21,5°C, 56%, 1200lx"

/** The controller stand-in (stubs/GartenController.java) as a process of its own, on a free port. */
class Controller(sensors: String) : AutoCloseable {
    private val sensorFile = File.createTempFile("sensors", ".properties").apply { writeText(sensors) }
    private val process = ProcessBuilder(
        File(System.getProperty("java.home"), "bin/java").path, "stubs/GartenController.java", "0", sensorFile.path
    ).redirectErrorStream(true).start()

    /** Its first line names its address, http://127.0.0.1:<port>/. */
    val port = process.inputStream.bufferedReader().readLine().substringAfterLast(':').trimEnd('/').toInt()

    override fun close() {
        process.destroy()
        process.waitFor()
        sensorFile.delete()
    }
}

/**
 * A controller for each test, with the app pointed at it through its own setting before an activity starts.
 * Robolectric has already run the manifest's GartensteuerungApplication, so AppContainer is set up.
 */
class ControllerRule : ExternalResource() {
    lateinit var controller: Controller

    override fun before() {
        controller = Controller(SENSORS)
        AppContainer.settingsRepository.saveHost("127.0.0.1")
        AppContainer.settingsRepository.savePort(controller.port)
        AppContainer.rebuildApiService()
    }

    override fun after() = controller.close()
}

fun AndroidComposeTestRule<*, *>.waitForText(text: String, shown: Boolean = true) = waitUntil(10_000) {
    onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == shown
}

/** Toasts alone don't let waitUntil run the main looper: waitForIdle does. */
fun AndroidComposeTestRule<*, *>.waitForToast(prefix: String) = waitUntil(10_000) {
    waitForIdle()
    ShadowToast.getTextOfLatestToast()?.startsWith(prefix) == true
}
