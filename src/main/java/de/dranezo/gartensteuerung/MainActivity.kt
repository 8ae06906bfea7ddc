package de.dranezo.gartensteuerung

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {

    /**
     * The content is set here, so the composition is rebuilt whenever the activity is recreated,
     * e.g. on rotation.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Alle Inhalte, auch das Theme, werden innerhalb von setContent definiert.
        setContent {
            GartensteuerungTheme {
                // Der GartenScreen ist die Hauptkomponente innerhalb des Themes.
                GartenScreen()
            }
        }
    }
}
