/*
 * Shows the settings screen and hands it a SettingsViewModel from viewModel(), which keeps the
 * same instance across configuration changes such as rotation.
 */
package de.dranezo.gartensteuerung

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.viewmodel.compose.viewModel

class SettingsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            SettingsScreen(viewModel = viewModel())
        }
    }
}
