/*
 * Exposes an Expo module that lets JavaScript start and stop a location tracking foreground
 * service, read a one-off location, store an auth token, and query permission and
 * battery-optimization state. The shared state is the "tracking_enabled" flag in the
 * "partner_location_tracking" preferences. startLocationTracking sets it only after
 * hasLocationPermissions passes and before starting LocationTrackingService. stopLocationTracking
 * clears it before stopping the service, and isLocationTrackingEnabled reads it back.
 * getCurrentLocation delegates to LocationProvider inside a coroutine and converts the result to a
 * plain map for JavaScript.
 */
package expo.modules.partnerlocationtracking

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.content.ContextCompat
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PartnerLocationTrackingModule : Module() {
    /**
     * Resolved again on every access, so any use throws once the React context is gone; inside the
     * AsyncFunction try blocks that exception becomes a rejection or a false result.
     */
    private val context: Context
        get() = appContext.reactContext
            ?: throw Exception("React context is null")

    /**
     * Fetched anew on each access; it is the same file setAuthToken writes to, so the tracking
     * flag and the token sit side by side.
     */
    private val preferences: SharedPreferences
        get() = context.getSharedPreferences("partner_location_tracking", Context.MODE_PRIVATE)

    /**
     * Requires at least one of fine or coarse, plus background on API 29 and later; e.g. on
     * Android 10 with fine granted, coarse denied and background denied the result is (true ||
     * false) && false = false.
     */
    private fun hasLocationPermissions(): Boolean {
        val fineLocation = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        val coarseLocation = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        // Also check for background location permission (Android 10+)
        val backgroundLocation = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            true // Not required on Android < 10
        }

        android.util.Log.d("PartnerLocationTracking", "Permission check - Fine: $fineLocation, Coarse: $coarseLocation, Background: $backgroundLocation")

        return (fineLocation || coarseLocation) && backgroundLocation
    }

    /**
     * Every handler settles its promise once on each path; the three status queries resolve false
     * on an exception instead of rejecting.
     */
    override fun definition() = ModuleDefinition {
        Name("PartnerLocationTracking")

        // Start location tracking
        AsyncFunction("startLocationTracking") { promise: Promise ->
            try {
                android.util.Log.d("PartnerLocationTracking", "Starting location tracking")

                // Check if location permissions are granted
                if (!hasLocationPermissions()) {
                    android.util.Log.e("PartnerLocationTracking", "Location permissions not granted - cannot start foreground service")
                    promise.reject(
                        "PERMISSION_DENIED",
                        "Location permissions (ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, and ACCESS_BACKGROUND_LOCATION) are required to start location tracking. Please grant these permissions first.",
                        null
                    )
                    return@AsyncFunction
                }

                // Enable tracking in preferences only after permissions are confirmed
                preferences.edit().putBoolean("tracking_enabled", true).apply()

                // Start the foreground service
                val intent = Intent(context, LocationTrackingService::class.java)
                // The tracking_enabled flag is written before this call; the catch below clears it
                // again if the service start throws.
                context.startForegroundService(intent)

                android.util.Log.d("PartnerLocationTracking", "Location tracking service started successfully")
                promise.resolve(null)
            } catch (e: Exception) {
                android.util.Log.e("PartnerLocationTracking", "Error starting location tracking", e)
                preferences.edit().putBoolean("tracking_enabled", false).apply()
                // A distinct code from PERMISSION_DENIED lets JavaScript tell a missing permission
                // apart from a failure while starting the service.
                promise.reject("TRACKING_START_ERROR", e.message, e)
            }
        }

        // Stop location tracking
        AsyncFunction("stopLocationTracking") { promise: Promise ->
            try {
                android.util.Log.d("PartnerLocationTracking", "Stopping location tracking")
                
                // Disable tracking in preferences
                preferences.edit().putBoolean("tracking_enabled", false).apply()
                
                // Stop the foreground service
                val intent = Intent(context, LocationTrackingService::class.java)
                // The boolean result is ignored; stopping a service that is not running is not an
                // error here, so the promise resolves either way.
                context.stopService(intent)
                
                promise.resolve(null)
            } catch (e: Exception) {
                android.util.Log.e("PartnerLocationTracking", "Error stopping location tracking", e)
                promise.reject("TRACKING_STOP_ERROR", e.message, e)
            }
        }

        // Check if tracking is enabled
        AsyncFunction("isLocationTrackingEnabled") { promise: Promise ->
            try {
                // Defaults to false when the key was never written, such as before the first
                // start.
                val enabled = preferences.getBoolean("tracking_enabled", false)
                promise.resolve(enabled)
            } catch (e: Exception) {
                android.util.Log.e("PartnerLocationTracking", "Error checking tracking state", e)
                promise.reject("TRACKING_STATE_ERROR", e.message, e)
            }
        }

        // Get current location
        AsyncFunction("getCurrentLocation") { promise: Promise ->
            CoroutineScope(Dispatchers.Main).launch {
                // A fresh scope is made per call, so the AsyncFunction body returns at once and
                // the promise is settled later from inside the coroutine.
                try {
                    // A new LocationProvider is built for every request; nothing is cached between
                    // calls.
                    val locationProvider = LocationProvider(context)
                    val location = locationProvider.getCurrentLocation()
                    
                    if (location != null) {
                        // Location.time is milliseconds since the epoch and accuracy is in metres;
                        // provider may be null, which passes through as a null value.
                        val locationMap = mapOf(
                            "latitude" to location.latitude,
                            "longitude" to location.longitude,
                            "accuracy" to location.accuracy,
                            "timestamp" to location.time,
                            "provider" to location.provider
                        )
                        promise.resolve(locationMap)
                    } else {
                        // No fix resolves as null rather than rejecting, so callers must treat
                        // null separately from an error.
                        promise.resolve(null)
                    }
                } catch (e: Exception) {
                    android.util.Log.e("PartnerLocationTracking", "Error getting current location", e)
                    promise.reject("LOCATION_ERROR", e.message, e)
                }
            }
        }

        // Set auth token for location tracking
        AsyncFunction("setAuthToken") { token: String, promise: Promise ->
            try {
                android.util.Log.d("PartnerLocationTracking", "Setting auth token for location tracking...")

                // Save to multiple SharedPreferences locations
                val reactNativeAsyncStorage = context.getSharedPreferences("react-native", Context.MODE_PRIVATE)
                // Same file the preferences property opens, so the token is stored beside the
                // tracking flag.
                val partnerLocationTracking = context.getSharedPreferences("partner_location_tracking", Context.MODE_PRIVATE)
                val rkStorage = context.getSharedPreferences("RKStorage", Context.MODE_PRIVATE)

                // Save the token under each key in every location
                reactNativeAsyncStorage.edit()
                    .putString("jwt_token", token)
                    .putString("authToken", token)
                    .putString("token", token)
                    .apply()

                // Each of the three files gets the same value under "jwt_token", "authToken" and
                // "token", nine entries in all, so any of those keys in any file reads the same
                // token.
                partnerLocationTracking.edit()
                    .putString("jwt_token", token)
                    .putString("authToken", token)
                    .putString("token", token)
                    .apply()

                rkStorage.edit()
                    .putString("jwt_token", token)
                    .putString("authToken", token)
                    .putString("token", token)
                    .apply()

                android.util.Log.d("PartnerLocationTracking", "Auth token saved to multiple SharedPreferences locations")
                // Only the length is logged, never the token itself.
                android.util.Log.d("PartnerLocationTracking", "Token length: ${token.length}")
                promise.resolve(null)
            } catch (e: Exception) {
                android.util.Log.e("PartnerLocationTracking", "Error setting auth token", e)
                promise.reject("TOKEN_SET_ERROR", e.message, e)
            }
        }

        // Check battery optimization status
        AsyncFunction("isBatteryOptimizationDisabled") { promise: Promise ->
            try {
                // A failed cast or lookup lands in the catch and resolves false.
                val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                val isDisabled = powerManager.isIgnoringBatteryOptimizations(context.packageName)

                promise.resolve(isDisabled)
            } catch (e: Exception) {
                android.util.Log.e("PartnerLocationTracking", "Error checking battery optimization status", e)
                // Resolves false instead of rejecting, so JavaScript cannot tell a failed check
                // from a non-exempt app.
                promise.resolve(false)
            }
        }

        // Request battery optimization exemption
        AsyncFunction("requestBatteryOptimizationExemption") { promise: Promise ->
            try {
                val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                val isDisabled = powerManager.isIgnoringBatteryOptimizations(context.packageName)

                // The system dialog is only launched when the app is not yet exempt; otherwise
                // nothing is shown.
                if (!isDisabled) {
                    android.util.Log.d("PartnerLocationTracking", "Requesting battery optimization exemption")
                    val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                        data = Uri.parse("package:${context.packageName}")
                        // Needed because the activity is started from a non-Activity context,
                        // which Android requires to open a new task.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                    context.startActivity(intent)
                } else {
                    android.util.Log.d("PartnerLocationTracking", "Already exempt from battery optimizations")
                }

                // Reports the status read before the dialog, not the user's choice: true means
                // already exempt, false means the request was shown or nothing changed.
                promise.resolve(isDisabled)
            } catch (e: Exception) {
                android.util.Log.e("PartnerLocationTracking", "Error requesting battery optimization exemption", e)
                promise.resolve(false)
            }
        }

        // Check if location permissions are granted
        AsyncFunction("checkLocationPermissions") { promise: Promise ->
            try {
                // Uses the same check that gates startLocationTracking, so true here means a start
                // will not be rejected with PERMISSION_DENIED.
                val hasPermissions = hasLocationPermissions()
                android.util.Log.d("PartnerLocationTracking", "Location permissions check result: $hasPermissions")
                promise.resolve(hasPermissions)
            } catch (e: Exception) {
                android.util.Log.e("PartnerLocationTracking", "Error checking location permissions", e)
                promise.resolve(false)
            }
        }
    }
}
