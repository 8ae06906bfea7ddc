package de.dranezo.gartensteuerung

import android.content.Context
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * Container für App-Abhängigkeiten.
 * Stellt den Repository- und den ApiService zur Verfügung.
 */
object AppContainer {

    /**
     * Reading either property before initialize() throws UninitializedPropertyAccessException.
     * Only this object can replace them.
     */
    lateinit var settingsRepository: SettingsRepository
        private set
    lateinit var gartenApiService: GartenApiService
        private set

    /**
     * Initialisiert den Container mit dem Application Context.
     * MUSS einmalig in der Application.onCreate() aufgerufen werden.
     */
    fun initialize(context: Context) {
        settingsRepository = SettingsRepository(context)
        rebuildApiService()
    }

    /**
     * Baut den API-Service mit Host und Port aus den Einstellungen neu auf.
     */
    fun rebuildApiService() {
        val baseUrl = "http://${settingsRepository.host}:${settingsRepository.port}/"

        // Short timeouts make an unreachable controller fail within seconds.
        val okHttpClient = OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()

        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        // A service reference cached by a caller keeps the old host after a rebuild.
        gartenApiService = retrofit.create(GartenApiService::class.java)
    }
}
