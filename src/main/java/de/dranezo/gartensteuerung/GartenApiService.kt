/*
 * Declares the garden controller's HTTP endpoints as Retrofit suspend functions. The paths are
 * relative, so they are resolved against the base URL that AppContainer builds from host and port.
 * Functions without a return value only report success, or fail by throwing.
 */
package de.dranezo.gartensteuerung

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface GartenApiService {

    @GET("api/health")
    suspend fun healthCheck()

    @GET("api/status")
    suspend fun getStatus(): GartenStatus

    @GET("api/sensors")
    suspend fun getSensors(): SensorData

    @POST("api/device/{deviceName}/on")
    suspend fun turnDeviceOn(@Path("deviceName") deviceName: String)

    @POST("api/device/{deviceName}/off")
    suspend fun turnDeviceOff(@Path("deviceName") deviceName: String)

    @POST("api/all-off")
    suspend fun allOff()

    @POST("api/device/{deviceName}/timer")
    suspend fun setDeviceTimer(
        @Path("deviceName") deviceName: String,
        @Body body: TimerRequestBody
    )

    // --- Endpunkte für Automatisierung ---
    @POST("api/automation")
    suspend fun addAutomationRule(@Body rule: AutomationRule)

    @GET("api/automation")
    suspend fun getAutomationRules(): List<AutomationRule>

    /**
     * Rules are addressed by the device and type pair rather than by an id.
     */
    @DELETE("api/automation/{device}/{type}")
    suspend fun removeAutomationRule(
        @Path("device") device: String,
        @Path("type") type: String
    )
}
