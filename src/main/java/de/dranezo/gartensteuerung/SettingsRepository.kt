/*
 * Stores the server host and port in private shared preferences. When nothing has been saved, it
 * falls back to pi.local and 8000.
 */
package de.dranezo.gartensteuerung

import android.content.Context
import android.content.SharedPreferences

class SettingsRepository(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("GartensteuerungPrefs", Context.MODE_PRIVATE)

    companion object {
        private const val KEY_HOST = "host"
        private const val KEY_PORT = "port"
        const val DEFAULT_HOST = "pi.local"
        const val DEFAULT_PORT = 8000
    }

    val host: String
        get() = prefs.getString(KEY_HOST, DEFAULT_HOST) ?: DEFAULT_HOST

    val port: Int
        get() = prefs.getInt(KEY_PORT, DEFAULT_PORT)

    fun saveHost(host: String) {
        // apply writes to disk in the background, but the getters see the new value at once.
        prefs.edit().putString(KEY_HOST, host).apply()
    }

    fun savePort(port: Int) {
        prefs.edit().putInt(KEY_PORT, port).apply()
    }
}
