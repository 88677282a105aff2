package expo.modules.partnerlocationtracking

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.Tasks
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class LocationProvider(private val context: Context) {
    private val fusedLocationClient: FusedLocationProviderClient = 
        LocationServices.getFusedLocationProviderClient(context)
    
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    
    companion object {
        /**
         * Used only by getHighAccuracyLocation, as both its max update delay and its timeout.
         */
        private const val GPS_TIMEOUT_MILLIS = 15000L // 15 seconds max wait
        private const val NETWORK_TIMEOUT_MILLIS = 8000L // 8 seconds for network
        /**
         * This is an upper bound on Location.accuracy, the radius in meters. A larger value means
         * a worse fix.
         */
        private const val MIN_ACCEPTABLE_ACCURACY_METERS = 100f // 100 meters minimum accuracy
        /**
         * Used by getHighAccuracyLocationWithTimeout as both its max update delay and its timeout.
         */
        private const val REDUCED_GPS_TIMEOUT_MILLIS = 8000L // 8 seconds for the quicker GPS request
    }

    /**
     * Gets the current location using GPS with automatic fallbacks.
     * 1. Try GPS with timeout
     * 2. Fall back to last known location
     * 3. Fall back to network location
     */
    suspend fun getCurrentLocation(): Location? {
        // Check permissions
        if (!hasLocationPermission()) {
            Log.w("LocationProvider", "Missing location permissions")
            return null
        }

        // The cached location is read before the live request but returned only if that request
        // yields nothing. The fresher fix always takes priority. Worst case is about 8 s for the
        // live request plus 8 s for the network request, about 16 s, before null.
        try {
            // First, try to get any cached location immediately. Tasks.await throws on the main
            // thread, where this runs, so the read happens on the IO dispatcher.
            val cachedLocation = withContext(Dispatchers.IO) { getLastKnownLocation() }
            
            // Try to get current high-accuracy location
            val currentLocation = getHighAccuracyLocationWithTimeout()
            // The live fix is returned without any accuracy or age check, because
            // getHighAccuracyLocationWithTimeout accepts every fix.
            if (currentLocation != null) {
                return currentLocation
            }
            
            // Fall back to cached location if current fails
            if (cachedLocation != null) {
                return cachedLocation
            }
            
            // Last resort: network location
            val networkLocation = getNetworkLocation()
            if (networkLocation != null) {
                return networkLocation
            }
            
            return null
        } catch (e: Exception) {
            Log.e("LocationProvider", "Error getting location", e)
            return null
        }
    }

    /**
     * Gets high-accuracy GPS location with timeout
     */
    private suspend fun getHighAccuracyLocation(): Location? {
        // Exceptions thrown while registering, such as a SecurityException from
        // requestLocationUpdates, are logged and turned into null so the caller can try the next
        // source.
        return try {
            suspendCancellableCoroutine<Location?> { continuation ->
                val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000)
                    .setMaxUpdates(1)
                    .setMaxUpdateDelayMillis(GPS_TIMEOUT_MILLIS)
                    .setMinUpdateIntervalMillis(500)
                    .setWaitForAccurateLocation(true)
                    .build()
                
                val callback = object : LocationCallback() {
                    override fun onLocationResult(result: LocationResult) {
                        result.lastLocation?.let { location ->
                            if (!continuation.isCompleted) {
                                // Validate location accuracy and freshness
                                val age = System.currentTimeMillis() - location.time
                                // A fix is accepted if it is under 10 s old and its accuracy
                                // radius is at most 100 m, or if it is under 5 s old at any
                                // accuracy. For example, 7 s old at 150 m is dropped, and 3 s old
                                // at 150 m is kept. Fixes 10 s or older are never accepted.
                                if (age < 10000 && location.accuracy <= MIN_ACCEPTABLE_ACCURACY_METERS) {
                                    continuation.resume(location)
                                } else {
                                    // Still accept very fresh locations regardless of accuracy
                                    if (age < 5000) {
                                        continuation.resume(location)
                                    }
                                }
                            }
                        }
                    }

                    override fun onLocationAvailability(availability: LocationAvailability) {
                        Log.d("LocationProvider", "GPS availability: ${availability.isLocationAvailable}")
                        // When GPS is unavailable nothing is resumed here; the timeout handler
                        // resumes with null
                    }
                }
                
                // Start location request
                if (ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED) {
                    
                    // With setMaxUpdates(1) the request ends after one delivered fix. If that fix
                    // is rejected, only the timeout can resume, with null after
                    // GPS_TIMEOUT_MILLIS.
                    fusedLocationClient.requestLocationUpdates(request, callback, Looper.getMainLooper())
                    
                    // Cancel location request when coroutine is cancelled
                    continuation.invokeOnCancellation {
                        fusedLocationClient.removeLocationUpdates(callback)
                    }
                    
                    // Timeout handler
                    Handler(Looper.getMainLooper()).postDelayed({
                        // Callbacks and this timeout both run on the main looper, so they cannot
                        // interleave. The isCompleted check stops a second resume, which would
                        // throw.
                        if (!continuation.isCompleted) {
                            fusedLocationClient.removeLocationUpdates(callback)
                            continuation.resume(null) // Let caller try fallback
                        }
                    }, GPS_TIMEOUT_MILLIS)
                } else {
                    // A coarse-only grant lands here and returns null at once. The caller then
                    // falls through to its cached and network fallbacks.
                    continuation.resume(null)
                }
            }
        } catch (e: Exception) {
            Log.e("LocationProvider", "Error getting high accuracy GPS location", e)
            null
        }
    }

    /**
     * Gets high-accuracy GPS location with reduced timeout
     */
    private suspend fun getHighAccuracyLocationWithTimeout(): Location? {
        return try {
            suspendCancellableCoroutine<Location?> { continuation ->
                val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000)
                    .setMaxUpdates(1)
                    .setMaxUpdateDelayMillis(REDUCED_GPS_TIMEOUT_MILLIS)
                    .setMinUpdateIntervalMillis(500)
                    .setWaitForAccurateLocation(false) // Accept less accurate for speed
                    .build()
                
                val callback = object : LocationCallback() {
                    override fun onLocationResult(result: LocationResult) {
                        result.lastLocation?.let { location ->
                            if (!continuation.isCompleted) {
                                // Accept any location regardless of accuracy
                                // The first fix delivered wins. With setMaxUpdates(1) there is no
                                // second chance, so filtering here would turn every rejected fix
                                // into a null after the timeout.
                                continuation.resume(location)
                            }
                        }
                    }

                    override fun onLocationAvailability(availability: LocationAvailability) {
                        Log.d("LocationProvider", "GPS availability: ${availability.isLocationAvailable}")
                    }
                }
                
                // Start location request
                if (ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED) {
                    
                    // Only the timeout or cancellation removes the callback here. After a
                    // successful resume, stopping updates relies on setMaxUpdates(1).
                    fusedLocationClient.requestLocationUpdates(request, callback, Looper.getMainLooper())
                    
                    // Cancel location request when coroutine is cancelled
                    continuation.invokeOnCancellation {
                        fusedLocationClient.removeLocationUpdates(callback)
                    }
                    
                    // Reduced timeout handler
                    Handler(Looper.getMainLooper()).postDelayed({
                        if (!continuation.isCompleted) {
                            fusedLocationClient.removeLocationUpdates(callback)
                            continuation.resume(null) // Let caller try fallback
                        }
                    }, REDUCED_GPS_TIMEOUT_MILLIS)
                } else {
                    // Requires fine permission. A coarse-only grant skips this step entirely.
                    continuation.resume(null)
                }
            }
        } catch (e: Exception) {
            Log.e("LocationProvider", "Error getting high accuracy GPS", e)
            null
        }
    }

    /**
     * Gets the last known location from the fused location provider.
     */
    private fun getLastKnownLocation(): Location? {
        return try {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == 
                PackageManager.PERMISSION_GRANTED || 
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == 
                PackageManager.PERMISSION_GRANTED) {
                
                val task = fusedLocationClient.lastLocation
                // Tasks.await blocks the calling thread until the task finishes and throws on the
                // main thread, so callers run this off it. The result is null when the provider
                // has no stored location.
                Tasks.await(task)
            } else null
        } catch (e: Exception) {
            Log.e("LocationProvider", "Error getting last known location", e)
            null
        }
    }

    /**
     * Gets network location as fallback
     */
    private suspend fun getNetworkLocation(): Location? {
        return try {
            suspendCancellableCoroutine<Location?> { continuation ->
                val request = LocationRequest.Builder(Priority.PRIORITY_BALANCED_POWER_ACCURACY, 2000)
                    .setMaxUpdates(1)
                    .setMaxUpdateDelayMillis(NETWORK_TIMEOUT_MILLIS)
                    .setMinUpdateIntervalMillis(1000)
                    .build()
                
                val callback = object : LocationCallback() {
                    override fun onLocationResult(result: LocationResult) {
                        result.lastLocation?.let { location ->
                            if (!continuation.isCompleted) {
                                val age = System.currentTimeMillis() - location.time
                                // Fixes 15 s or older are ignored. Because only one update is
                                // allowed, a stale fix leaves the timeout to return null after
                                // NETWORK_TIMEOUT_MILLIS.
                                if (age < 15000) { // Accept location up to 15 seconds old
                                    continuation.resume(location)
                                }
                            }
                        }
                    }
                }
                
                // Only coarse permission is checked, since balanced-power accuracy does not need
                // fine.
                if (ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED) {
                    
                    fusedLocationClient.requestLocationUpdates(request, callback, Looper.getMainLooper())
                    
                    continuation.invokeOnCancellation {
                        fusedLocationClient.removeLocationUpdates(callback)
                    }
                    
                    // Timeout handler
                    Handler(Looper.getMainLooper()).postDelayed({
                        if (!continuation.isCompleted) {
                            fusedLocationClient.removeLocationUpdates(callback)
                            continuation.resume(null)
                        }
                    }, NETWORK_TIMEOUT_MILLIS)
                } else {
                    continuation.resume(null)
                }
            }
        } catch (e: Exception) {
            Log.e("LocationProvider", "Error getting network location", e)
            null
        }
    }

    private fun hasLocationPermission(): Boolean {
        val fineLocation = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        
        val coarseLocation = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        
        Log.d("LocationProvider", "Location permissions - Fine: $fineLocation, Coarse: $coarseLocation")
        
        // Provider state is only logged. A disabled GPS or network provider does not change the
        // result, which depends on permissions alone.
        val gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        Log.d("LocationProvider", "Location providers - GPS: $gpsEnabled, Network: $networkEnabled")
        
        // Either permission is enough to start. Each fetch method then checks the specific
        // permission it needs.
        return fineLocation || coarseLocation
    }
}
