/*
 * Calls the app's API service directly, without any screen, against the controller process that
 * ControllerRule starts fresh for each test. statuses() reduces the status answer to device name →
 * status string, so a single map comparison checks all four devices at once.
 */
package de.dranezo.gartensteuerung

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GartenApiServiceTest {
    @get:Rule
    val controllerRule = ControllerRule()

    private val api get() = AppContainer.gartenApiService

    private suspend fun statuses() = api.getStatus().devices.mapValues { it.value.status }

    @Test
    fun healthCheckAndAllOffReachTheController() = runBlocking {
        api.healthCheck()
        api.turnDeviceOn("lamp")
        api.setDeviceTimer("water", TimerRequestBody(60))
        api.allOff()
        // all-off also ends water's timer, so water reads "off" and not "timed".
        assertEquals(mapOf("lamp" to "off", "tree" to "off", "water" to "off", "vulcan" to "off"), statuses())
    }

    @Test
    fun everyDeviceOfTheScreenIsSwitchedUnderTheControllersName() = runBlocking {
        // Starts from the names shown on screen; the assertion holds only if toApiDeviceName turns
        // them into the controller's four device names.
        listOf("Laterne", "Baumlicht", "Wasser", "Vulkan").forEach { api.turnDeviceOn(it.toApiDeviceName()) }
        assertEquals(mapOf("lamp" to "on", "tree" to "on", "water" to "on", "vulcan" to "on"), statuses())
    }
}
