/*
 * Exercises PartnerLocationTrackingModule through TestHost, using Robolectric's shadowed
 * LocationManager, PowerManager and permission grants. Each test grants a set of permissions and
 * calls a module function by its JS name. It then idles, advances the clock or pumps services
 * before it checks the promise, the "partner_location_tracking" preferences and the running
 * services. Fixes are simulated only once a listener for the provider exists, so the timing
 * follows the module's own requests.
 */
package expo.modules.partnerlocationtracking

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Context
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationManager
import android.os.PowerManager
import android.provider.Settings
import expo.modules.kotlin.ModuleHolder
import host.TestHost
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystem

@RunWith(RobolectricTestRunner::class)
class PartnerLocationTrackingModuleTest {
  private val host = TestHost()
  private lateinit var tracking: ModuleHolder
  /**
   * Shadow of the app's LocationManager, the same manager the fused client stub forwards to, so
   * the module's requests and fixes pass through it.
   */
  private val locationManager = shadowOf(host.app.getSystemService(LocationManager::class.java))
  /**
   * The preferences file where the tests expect tracking_enabled and last_location to appear; it
   * is read directly to check the module's side effects.
   */
  private val prefs = host.app.getSharedPreferences("partner_location_tracking", Context.MODE_PRIVATE)

  @Before
  fun setUp() {
    tracking = host.load(PartnerLocationTrackingModule())
    // Both providers are enabled in every test, because the fallback tests rely on the network
    // provider answering as well.
    locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
  }

  @After
  fun tearDown() = host.destroyServices()

  private fun grant(vararg permissions: String) = shadowOf(host.app).grantPermissions(*permissions)

  /**
   * Longitude, 8 m accuracy and the current shadow-clock time are fixed, so only the provider and
   * latitude vary, and timestamps can be compared with ShadowSystem.currentTimeMillis.
   */
  private fun fix(provider: String, lat: Double) = Location(provider).apply {
    latitude = lat
    longitude = 77.5
    accuracy = 8f
    time = ShadowSystem.currentTimeMillis()
  }

  /**
   * Fails the test if no listener for the provider appears within idleUntil's roughly five
   * seconds.
   */
  private fun awaitRequest(provider: String) =
    assertTrue(host.idleUntil { locationManager.getLocationUpdateListeners(provider).isNotEmpty() })

  /** Waits until a request on the provider is live, then delivers the fix. */
  private fun deliver(provider: String, lat: Double) {
    awaitRequest(provider)
    // Simulating only after a listener exists makes this fix answer that request; if it were
    // simulated earlier, it would only become the last known location.
    locationManager.simulateLocation(fix(provider, lat))
    host.idle()
  }

  /**
   * Runs the steps in order while the promise is pending; each usually waits for a request and
   * then answers it or lets it time out. The promise must settle afterwards.
   */
  private fun currentLocation(vararg steps: () -> Unit): Any? {
    val promise = tracking.call("getCurrentLocation")
    steps.forEach { it() }
    assertTrue(host.settle(promise).isSettled)
    return promise.value
  }

  /** Lets the live request on the provider run out without a fix. */
  private fun timeout(provider: String) = {
    awaitRequest(provider)
    host.advance(Duration.ofSeconds(8))
  }

  /**
   * timeout returns the step itself, a lambda, so the step is built once here and can be passed to
   * currentLocation many times.
   */
  private val gpsTimeout = timeout(LocationManager.GPS_PROVIDER)

  @Test
  fun startLocationTrackingRunsTheServiceInTheForegroundAndRecordsFixes() {
    grant(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION)

    // The call settles at once, but the service only exists after pumpServices replays the start
    // intent.
    assertTrue(tracking.call("startLocationTracking").isSettled)
    host.pumpServices()

    assertEquals(true, prefs.getBoolean("tracking_enabled", false))
    val service = host.service<LocationTrackingService>()!!
    assertEquals(3001, shadowOf(service).lastForegroundNotificationId)
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION, service.foregroundServiceType)
    deliver(LocationManager.GPS_PROVIDER, 12.9)
    assertEquals(12.9, JSONObject(prefs.getString("last_location", null)!!).getDouble("latitude"), 0.0)
    // The next fix is taken one interval later and replaces the first.
    host.advance(Duration.ofSeconds(30))
    // advance ran the 30 s interval, so a fresh request becomes live; deliver waits for it before
    // sending 13.1.
    deliver(LocationManager.GPS_PROVIDER, 13.1)
    val recorded = JSONObject(prefs.getString("last_location", null)!!)
    assertEquals("gps", recorded.getString("provider"))
    assertEquals(13.1, recorded.getDouble("latitude"), 0.0)
  }

  @Test
  fun startLocationTrackingWithoutPermissionsRejectsAndLeavesThePreference() {
    // Fine and coarse are granted but background is not, so the call must reject, write no
    // preference and start no service.
    grant(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)

    val result = tracking.call("startLocationTracking")
    host.pumpServices()

    assertEquals("PERMISSION_DENIED", result.errorCode)
    assertFalse(prefs.contains("tracking_enabled"))
    assertTrue(host.services.isEmpty())
  }

  @Test
  fun stopLocationTrackingStopsTheServiceAndClearsTheFlag() {
    // Coarse plus background is enough to start, matching what checkLocationPermissions accepts.
    grant(ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION)
    tracking.call("startLocationTracking")
    host.pumpServices()
    assertEquals(true, tracking.call("isLocationTrackingEnabled").value)

    assertTrue(tracking.call("stopLocationTracking").isSettled)
    host.pumpServices()

    assertEquals(false, tracking.call("isLocationTrackingEnabled").value)
    assertTrue(host.services.isEmpty())
    // The tracking loop ended with the service: no request is left or made later.
    host.advance(Duration.ofSeconds(60))
    // With no provider argument, this lists listeners across all providers.
    assertTrue(locationManager.getLocationUpdateListeners().isEmpty())
  }

  @Test
  fun checkLocationPermissionsNeedsAForegroundGrantAndBackground() {
    // Steps through the grants: none is false, fine alone is false, fine plus background is true,
    // background alone is false again, and coarse plus background is true.
    assertEquals(false, tracking.call("checkLocationPermissions").value)
    grant(ACCESS_FINE_LOCATION)
    assertEquals(false, tracking.call("checkLocationPermissions").value)
    grant(ACCESS_BACKGROUND_LOCATION)
    assertEquals(true, tracking.call("checkLocationPermissions").value)
    shadowOf(host.app).denyPermissions(ACCESS_FINE_LOCATION)
    assertEquals(false, tracking.call("checkLocationPermissions").value)
    grant(ACCESS_COARSE_LOCATION)
    assertEquals(true, tracking.call("checkLocationPermissions").value)
  }

  @Test
  fun getCurrentLocationResolvesALiveGpsFixBeforeTheCachedOne() {
    grant(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
    // Makes 10.0 GPS's last known fix before the call; the live fix 12.9 must win over it.
    locationManager.simulateLocation(fix(LocationManager.GPS_PROVIDER, 10.0))

    val location = currentLocation({ deliver(LocationManager.GPS_PROVIDER, 12.9) }) as Map<*, *>

    // The timestamp is compared separately. It is the fix's time, and the shadow clock has not
    // moved since, so it equals currentTimeMillis.
    assertEquals(
      mapOf("latitude" to 12.9, "longitude" to 77.5, "accuracy" to 8f, "provider" to "gps"),
      location - "timestamp",
    )
    assertEquals(ShadowSystem.currentTimeMillis(), location["timestamp"])
  }

  @Test
  fun getCurrentLocationFallsBackToTheCachedFixThenTheNetworkThenNull() {
    grant(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
    // No fix was ever simulated, so nothing is cached. GPS and network both time out, the promise
    // resolves null, and every listener is gone afterwards.
    assertNull(currentLocation(gpsTimeout, timeout(LocationManager.NETWORK_PROVIDER)))
    assertTrue(locationManager.getLocationUpdateListeners().isEmpty())

    // GPS times out again with nothing cached, so the network fix 11.0 answers.
    val network = currentLocation(gpsTimeout, { deliver(LocationManager.NETWORK_PROVIDER, 11.0) }) as Map<*, *>
    assertEquals(listOf("network", 11.0), listOf(network["provider"], network["latitude"]))

    // The network fix is now the newest last known one, so the cached fallback returns it.
    val cached = currentLocation(gpsTimeout) as Map<*, *>
    assertEquals(listOf("network", 11.0), listOf(cached["provider"], cached["latitude"]))
  }

  @Test
  fun getCurrentLocationWithoutPermissionResolvesNull() {
    // A GPS fix is available, yet with no location grant the call resolves null rather than
    // rejecting.
    locationManager.simulateLocation(fix(LocationManager.GPS_PROVIDER, 12.9))

    val promise = tracking.call("getCurrentLocation")
    host.idle()

    assertTrue(promise.isSettled)
    assertNull(promise.value)
  }

  @Test
  fun setAuthTokenStoresTheTokenUnderEveryKeyAndFile() {
    assertTrue(tracking.call("setAuthToken", "jwt-123").isSettled)

    // The token must appear under all three keys in each of the three files, nine values in all.
    for (file in listOf("react-native", "partner_location_tracking", "RKStorage")) {
      val stored = host.app.getSharedPreferences(file, Context.MODE_PRIVATE)
      assertEquals(listOf("jwt-123", "jwt-123", "jwt-123"), listOf("jwt_token", "authToken", "token").map { stored.getString(it, null) })
    }
  }

  @Test
  fun batteryOptimizationExemptionIsRequestedOnlyWhenNotExempt() {
    val power = shadowOf(host.app.getSystemService(PowerManager::class.java))
    power.setIgnoringBatteryOptimizations(host.app.packageName, false)
    assertEquals(false, tracking.call("isBatteryOptimizationDisabled").value)

    // Not exempt, so the call resolves false and opens the system screen that asks to ignore
    // battery optimizations.
    assertEquals(false, tracking.call("requestBatteryOptimizationExemption").value)
    val request = shadowOf(host.app).nextStartedActivity
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)
    assertEquals("package:com.company.prontopartner", request.dataString)

    power.setIgnoringBatteryOptimizations(host.app.packageName, true)
    assertEquals(true, tracking.call("isBatteryOptimizationDisabled").value)
    // Once exempt, the call resolves true and starts no activity; the earlier one was already
    // consumed by nextStartedActivity.
    assertEquals(true, tracking.call("requestBatteryOptimizationExemption").value)
    assertNull(shadowOf(host.app).nextStartedActivity)
  }
}
