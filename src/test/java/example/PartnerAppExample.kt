/*
 * Drives every registered module through one shared TestHost, one section after another. show()
 * settles a call, prints its result, runs any services the call started and prints the events that
 * are new since the last print. The printedEvents cursor makes sure each event is printed exactly
 * once. Sections share the host, its preferences and its services. The location section sets the
 * auth token that the later booking polling sends. run() destroys all services at the end.
 */
package example

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.View.MeasureSpec
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.viewmanagers.RNPdfRendererViewManagerDelegate
import expo.modules.devmenu.DevMenuReactRootViewContainer
import expo.modules.kotlin.HostPromise
import expo.modules.kotlin.ModuleHolder
import expo.modules.kotlin.modules.Module
import host.RecordingPdfViewManager
import host.TestHost
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystem

/**
 * Plays the host once, as the app would: loads the modules that expo-module.config.json registers,
 * runs each one's OnCreate, calls their functions as JavaScript would, runs the services they start
 * as Android would, and prints every result and event. Run it with
 * `mvn -q test -Dtest=PartnerAppExample -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
class PartnerAppExample {
  /**
   * A single host holds every module, service and recorded event for the whole run.
   */
  private val host = TestHost()
  /**
   * Counts how many entries of host.events have already been printed.
   */
  private var printedEvents = 0

  /**
   * Settles the promise first so its value or error is final. The services are pumped afterwards
   * so that intents sent by this call run, and their events print under this call.
   */
  private fun show(call: String, promise: HostPromise) {
    host.settle(promise)
    println(if (promise.errorCode == null) "$call -> ${promise.value}" else "$call -> rejected ${promise.errorCode}: ${promise.errorMessage}")
    host.pumpServices()
    printEvents()
  }

  private fun printEvents() {
    // Skips events that were already printed and then moves the cursor to the end.
    host.events.drop(printedEvents).forEach { (name, body) -> println("  event $name $body") }
    printedEvents = host.events.size
  }

  @Test
  fun run() {
    // Read relative to the working directory. The module class names come from the android.modules
    // array.
    val registered = JSONObject(File("expo-module.config.json").readText()).getJSONObject("android").getJSONArray("modules")
    // Each class must have a no-argument constructor. associateBy keys the modules by their
    // definition name.
    val modules = (0 until registered.length()).map { i ->
      host.load(Class.forName(registered.getString(i)).getDeclaredConstructor().newInstance() as Module)
    }.associateBy { it.definition.name }
    println("Loaded ${modules.keys}")

    // getValue throws when the config does not register a module with this name.
    hourlyBookingTimer(modules.getValue("HourlyBookingTimer"))
    partnerLocationTracking(modules.getValue("PartnerLocationTracking"))
    autoBookingAssignment(modules.getValue("AutoBookingAssignment"))
    pdfDelegateAndDevMenu()
    host.destroyServices()
  }

  private fun hourlyBookingTimer(timer: ModuleHolder) {
    println("\n== HourlyBookingTimer")
    // Numbers are doubles because that is how JavaScript numbers reach a module.
    val extension = mapOf("bookingId" to 1042.0, "instanceId" to 5511.0, "bookingType" to "EXTENDED", "estimatedTimeInMinutes" to 30.0)
    show("startTimer(BK-1042, 60 min, Hourly Cleaning, 1 extension)", timer.call("startTimer", "BK-1042", 60.0, "Hourly Cleaning", listOf(extension)))
    // Each one-second step prints the tick events it produced.
    repeat(3) {
      host.advance(Duration.ofSeconds(1))
      printEvents()
    }
    show("isTimerRunning()", timer.call("isTimerRunning"))
    show("stopTimer()", timer.call("stopTimer"))
    show("isTimerRunning()", timer.call("isTimerRunning"))
  }

  private fun partnerLocationTracking(tracking: ModuleHolder) {
    println("\n== PartnerLocationTracking")
    // The booking polling service later sends this stored token as its bearer token. Without it,
    // that service makes no requests.
    show("setAuthToken(partner-jwt)", tracking.call("setAuthToken", "partner-jwt"))
    // Permissions and an enabled GPS provider are set up before tracking starts, so that fixes can
    // be requested.
    shadowOf(host.app).grantPermissions(
      Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
    )
    val locationManager = shadowOf(host.app.getSystemService(LocationManager::class.java))
    locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    show("startLocationTracking()", tracking.call("startLocationTracking"))

    // Called before any fix exists, so the promise stays pending until the simulated location
    // arrives.
    val promise = tracking.call("getCurrentLocation")
    // Waits for a listener to register. A location simulated earlier would reach no one.
    host.idleUntil { locationManager.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isNotEmpty() }
    locationManager.simulateLocation(
      Location(LocationManager.GPS_PROVIDER).apply {
        latitude = 12.9716
        longitude = 77.5946
        accuracy = 6f
        // Uses the shadow clock so the fix's time lines up with the host's clock.
        time = ShadowSystem.currentTimeMillis()
      },
    )
    // show settles the pending promise from above instead of making a new call.
    show("getCurrentLocation() after a GPS fix at 12.9716, 77.5946", promise)
    show("stopLocationTracking()", tracking.call("stopLocationTracking"))
  }

  private fun autoBookingAssignment(booking: ModuleHolder) {
    println("\n== AutoBookingAssignment")
    val server = MockWebServer()
    server.dispatcher = object : Dispatcher() {
      // Every request gets the same pending booking, so the service stores it on its first poll.
      override fun dispatch(request: RecordedRequest) = MockResponse().setBody(
        """{"data": {"bookingId": 1042, "instanceId": 5511, "acceptanceTimeMs": 30000, "showRejectOption": true,
          "serviceDetails": {"name": "Hourly Cleaning", "address": "14 Residency Road",
          "location": {"lat": 12.9716, "lng": 77.5946}, "items": [{"name": "Living room", "quantity": 1}]}}}""",
      )
    }
    server.start()
    val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
    // The shift runs from an hour ago to an hour from now, so polling is allowed immediately. The
    // interval is a double, as it would be from JavaScript.
    val config = mapOf(
      "baseUrl" to server.url("/").toString(), "authToken" to "partner-jwt", "intervalMs" to 200.0,
      "shiftStartTime" to format.format(Date(System.currentTimeMillis() - 3_600_000)),
      "shiftEndTime" to format.format(Date(System.currentTimeMillis() + 3_600_000)),
    )
    show("startPolling(every 200 ms against ${config["baseUrl"]})", booking.call("startPolling", config))
    // Waits until the service has stored the booking that the module reads back.
    host.idleUntil { booking.call("getCurrentBooking").value != null }
    // takeRequest returns the earliest recorded request.
    println("  server saw ${server.requestCount} request(s) to ${server.takeRequest().path}")
    show("getCurrentBooking()", booking.call("getCurrentBooking"))
    // The instanceId matches the stored 5511, so the booking is cleared and the next
    // getCurrentBooking resolves null.
    show("respondToBooking(5511, ACCEPTED)", booking.call("respondToBooking", mapOf("instanceId" to 5511.0, "partnerResponse" to "ACCEPTED")))
    show("getCurrentBooking()", booking.call("getCurrentBooking"))
    show("stopPolling()", booking.call("stopPolling"))
    server.shutdown()
  }

  private fun pdfDelegateAndDevMenu() {
    println("\n== PDF view-manager delegate")
    val manager = RecordingPdfViewManager()
    val delegate = RNPdfRendererViewManagerDelegate(manager)
    val view = View(host.app)
    // Same routing as in the delegate test: 8.0 becomes 8.0f, null becomes NaN, and 0.5 becomes
    // the view's alpha.
    delegate.setProperty(view, "distanceBetweenPages", 8.0)
    delegate.setProperty(view, "maxPageResolution", null)
    delegate.setProperty(view, "params", JavaOnlyMap.of("uri", "file:///invoice.pdf"))
    delegate.setProperty(view, "opacity", 0.5)
    println("view manager props ${manager.props}, view alpha ${view.alpha}")

    println("\n== Dev menu root container")
    val container = DevMenuReactRootViewContainer(host.app)
    // The added view goes below the floating button, which stays the last child.
    container.addView(View(host.app))
    container.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY))
    // Layout at 1080x1920 gives the button its size and position, and with them the gesture
    // exclusion rect.
    container.layout(0, 0, 1080, 1920)
    val button = container.getChildAt(container.childCount - 1)
    println("children ${(0 until container.childCount).map { container.getChildAt(it).javaClass.simpleName }}")
    println("button at ${button.left},${button.top} ${button.width}x${button.height}, gesture exclusion ${container.systemGestureExclusionRects}")
  }
}
