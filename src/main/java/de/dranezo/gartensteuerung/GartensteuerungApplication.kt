package de.dranezo.gartensteuerung

import android.app.Application

/**
 * Diese Klasse ist der Einstiegspunkt der Anwendung und erbt von android.app.Application.
 * Ihre einzige Aufgabe ist es, den AppContainer einmalig beim App-Start zu initialisieren.
 */
class GartensteuerungApplication : Application() {

    /**
     * This runs before any activity starts, so AppContainer is set before screens read it.
     */
    override fun onCreate() {
        super.onCreate()
        // Initialisiere den Container, um den API-Service verfügbar zu machen.
        AppContainer.initialize(this)
    }
}
