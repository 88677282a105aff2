// Stand-in for Google Play services' fused location client. The served client does nothing without
// Google Play services on the device, so this one keeps just the calls that LocationProvider makes
// and hands them on to Android's LocationManager: high accuracy asks the GPS provider and any other
// priority the network provider, setMaxUpdates is honoured, callbacks run on the given looper, and
// lastLocation is the newest of the providers' last known fixes. Batching delay and waiting for an
// accurate fix have no LocationManager counterpart and are accepted without effect.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.Task

object Priority {
  const val PRIORITY_HIGH_ACCURACY = 100
  const val PRIORITY_BALANCED_POWER_ACCURACY = 102
}

class LocationRequest private constructor(
  val priority: Int,
  val maxUpdates: Int,
  val minUpdateIntervalMillis: Long,
) {
  class Builder(private val priority: Int, private val intervalMillis: Long) {
    private var maxUpdates = Int.MAX_VALUE
    private var minUpdateIntervalMillis = -1L

    fun setMaxUpdates(maxUpdates: Int) = apply { this.maxUpdates = maxUpdates }

    fun setMaxUpdateDelayMillis(maxUpdateDelayMillis: Long) = this

    fun setMinUpdateIntervalMillis(minUpdateIntervalMillis: Long) = apply { this.minUpdateIntervalMillis = minUpdateIntervalMillis }

    fun setWaitForAccurateLocation(waitForAccurateLocation: Boolean) = this

    fun build() = LocationRequest(
      priority,
      maxUpdates,
      if (minUpdateIntervalMillis < 0) intervalMillis else minUpdateIntervalMillis,
    )
  }
}

class LocationResult(val locations: List<Location>) {
  val lastLocation: Location?
    get() = locations.lastOrNull()
}

class LocationAvailability(val isLocationAvailable: Boolean)

abstract class LocationCallback {
  open fun onLocationResult(result: LocationResult) {}

  /**
   * Never invoked by this client, whereas Play services also reports availability changes through
   * it.
   */
  open fun onLocationAvailability(availability: LocationAvailability) {}
}

object LocationServices {
  fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

class FusedLocationProviderClient(context: Context) {
  private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
  private val listeners = mutableMapOf<LocationCallback, LocationListener>()

  /**
   * Returns nothing, while Play services returns a Task that completes once the request is
   * registered; removeLocationUpdates is the same.
   */
  fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper) {
    removeLocationUpdates(callback)
    val provider = if (request.priority == Priority.PRIORITY_HIGH_ACCURACY) {
      LocationManager.GPS_PROVIDER
    } else {
      LocationManager.NETWORK_PROVIDER
    }
    var remaining = request.maxUpdates
    val listener = LocationListener { location ->
      if (--remaining <= 0) removeLocationUpdates(callback)
      callback.onLocationResult(LocationResult(listOf(location)))
    }
    synchronized(listeners) { listeners[callback] = listener }
    locationManager.requestLocationUpdates(provider, request.minUpdateIntervalMillis, 0f, listener, looper)
  }

  fun removeLocationUpdates(callback: LocationCallback) {
    synchronized(listeners) { listeners.remove(callback) }?.let { locationManager.removeUpdates(it) }
  }

  val lastLocation: Task<Location?>
    get() = Task(
      listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        .mapNotNull { runCatching { locationManager.getLastKnownLocation(it) }.getOrNull() }
        .maxByOrNull { it.time },
    )
}
