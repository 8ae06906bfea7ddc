package de.dranezo.gartensteuerung

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start in its host, Robolectric: the manifest's GartensteuerungApplication and MainActivity, pointed
 * through SettingsRepository at the controller at -Dhost (default 127.0.0.1) and -Dport (default 8000). Prints
 * what the main screen shows after the first load and writes it to target/main-screen.png. Not part of the
 * test run (its name doesn't end in Test): mvn -q test -Dtest=AppStart [-Dport=8000]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule(order = 0)
    val controllerSetting = object : ExternalResource() {
        override fun before() {
            AppContainer.settingsRepository.saveHost(System.getProperty("host", "127.0.0.1"))
            AppContainer.settingsRepository.savePort(System.getProperty("port")?.toInt() ?: SettingsRepository.DEFAULT_PORT)
            AppContainer.rebuildApiService()
        }
    }

    @get:Rule(order = 1)
    val composeRule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        composeRule.waitUntil(15_000) {
            composeRule.onAllNodesWithText("Lade Sensordaten...").fetchSemanticsNodes().isEmpty()
        }
        println(composeRule.onRoot().printToString())
        val screenshot = File("target/main-screen.png")
        screenshot.outputStream().use {
            composeRule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        println("Screenshot: ${screenshot.absolutePath}")
    }
}
