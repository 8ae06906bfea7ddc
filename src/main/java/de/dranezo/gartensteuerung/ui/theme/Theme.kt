package de.dranezo.gartensteuerung.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

// Das App-Theme: Material 3 mit seinen Standardfarben.
@Composable
fun GartensteuerungTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
