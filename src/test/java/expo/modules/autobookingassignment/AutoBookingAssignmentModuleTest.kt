/*
 * Runs the module and AutoBookingPollingService against a MockWebServer whose reply is the mutable
 * body field. Each test sets body, starts polling and waits with idleUntil until the service
 * reacts, judging the result by requests, the stored booking, notifications and logged sounds.
 * setUp starts the server and loads both modules, because the bearer token is set through the
 * location module. tearDown destroys services before shutting the server down, so that no poll
 * reaches a closed server. persistConfig and direct service construction stand in for Android
 * restarting the service.
 */
package expo.modules.autobookingassignment

import android.app.NotificationManager
import android.content.Context
import android.media.MediaPlayer
import android.os.Vibrator
import android.util.Log
import expo.modules.kotlin.ModuleHolder
import expo.modules.partnerlocationtracking.PartnerLocationTrackingModule
import host.TestHost
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AutoBookingAssignmentModuleTest {
  private val host = TestHost()
  private val server = MockWebServer()
  /**
   * Written by the test thread and read by the server's dispatcher thread.
   */
  @Volatile private var body = """{"data": null}"""
  private lateinit var booking: ModuleHolder
  private lateinit var tracking: ModuleHolder
  /**
   * The same preferences file that the module and the service use.
   */
  private val prefs = host.app.getSharedPreferences("auto_booking_assignment", Context.MODE_PRIVATE)
  private val notificationManager = host.app.getSystemService(NotificationManager::class.java)!!
  private val notifications = shadowOf(notificationManager)

  /**
   * A reply in the current format, with the booking directly under data.
   */
  private fun direct(bookingId: Int, instanceId: Int, type: String = "NEW") = """{"data": {
    "bookingId": $bookingId, "instanceId": $instanceId, "acceptanceTimeMs": 30000, "showRejectOption": true,
    "type": "$type", "serviceDetails": {"name": "Deep Cleaning", "address": "12 MG Road",
    "location": {"lat": 12.97, "lng": 77.59}, "items": [{"name": "Kitchen", "quantity": 2, "unit": "Room"}]}}}"""

  @Before
  fun setUp() {
    server.dispatcher = object : Dispatcher() {
      override fun dispatch(request: RecordedRequest) = MockResponse().setBody(body)
    }
    server.start()
    booking = host.load(AutoBookingAssignmentModule())
    tracking = host.load(PartnerLocationTrackingModule())
  }

  @After
  fun tearDown() {
    // Stops polling first, so that no request arrives after shutdown.
    host.destroyServices()
    server.shutdown()
  }

  /**
   * For example, -1 formats the time one hour before now.
   */
  private fun shiftTime(hoursFromNow: Int) =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).format(Date(System.currentTimeMillis() + hoursFromNow * 3_600_000L))

  /**
   * The token comes from the location module. The config's own authToken is not what ends up in
   * the header, as the first test shows.
   */
  private fun startPolling(startHours: Int = -1, endHours: Int = 1, token: String? = "jwt-1") {
    token?.let { tracking.call("setAuthToken", it) }
    val config = mapOf(
      "baseUrl" to server.url("/").toString(), "authToken" to "from-js", "intervalMs" to 100.0,
      "shiftStartTime" to shiftTime(startHours), "shiftEndTime" to shiftTime(endHours),
    )
    // startPolling settles synchronously, before the service runs.
    assertTrue(booking.call("startPolling", config).isSettled)
    // Runs the start intent, which creates the service and starts its polling.
    host.pumpServices()
  }

  /**
   * null when nothing is stored. Numbers come back as Int, as the booking fields are ints.
   */
  private fun currentBooking() = booking.call("getCurrentBooking").value as Map<*, *>?

  private fun soundsPlayed(source: String) =
    ShadowLog.getLogsForTag("CleverTap").count { it.msg.contains("source=$source,") }

  /**
   * The service's private player, read by reflection. It is null when no sound is active.
   */
  private fun player() = ReflectionHelpers.getField<MediaPlayer?>(host.service<AutoBookingPollingService>(), "mediaPlayer")

  /** Lets the service poll a few more times with the current response. */
  private fun polls(count: Int) {
    // Counts from the current total, so earlier polls do not count.
    val target = server.requestCount + count
    // idleUntil returns false when it gives up, so a stalled poller fails the test.
    assertTrue(host.idleUntil { server.requestCount >= target })
  }

  /**
   * Writes the keys the service persists, but no token. commit() is synchronous, so a service
   * created next sees them.
   */
  private fun persistConfig(startHours: Int, endHours: Int) {
    prefs.edit().putString("base_url", server.url("/").toString()).putLong("interval_ms", 100)
      .putString("shift_start_time", shiftTime(startHours)).putString("shift_end_time", shiftTime(endHours))
      .putBoolean("is_polling_active", true).commit()
  }

  @Test
  fun pollingAsksForPendingRequestsWithTheStoredTokenAtTheInterval() {
    startPolling()

    // The 5 s timeout keeps a stalled poller from hanging the test.
    val first = server.takeRequest(5, TimeUnit.SECONDS)!!
    val firstAt = System.nanoTime()
    val second = server.takeRequest(5, TimeUnit.SECONDS)!!

    // The interval is 100 ms. Checking for 80 ms leaves room for timer jitter.
    assertTrue(System.nanoTime() - firstAt >= TimeUnit.MILLISECONDS.toNanos(80))
    for (request in listOf(first, second)) {
      assertEquals("/booking/partner/pending-requests", request.path)
      assertEquals("Bearer jwt-1", request.getHeader("Authorization"))
    }
  }

  @Test
  fun newBookingIsStoredAndAlertsOnce() {
    body = direct(501, 9001)
    startPolling()

    assertTrue(host.idleUntil { soundsPlayed("background_service") == 1 })
    // The reply has no image, so it reads back as "".
    val item = mapOf("name" to "Kitchen", "quantity" to 2, "unit" to "Room", "image" to "")
    val details = mapOf(
      "name" to "Deep Cleaning", "address" to "12 MG Road",
      "location" to mapOf("lat" to 12.97, "lng" to 77.59), "items" to listOf(item),
    )
    assertEquals(
      mapOf(
        "type" to "NEW", "instanceId" to 9001, "acceptanceTimeMs" to 30000, "showRejectOption" to true,
        "bookingId" to 501, "serviceDetails" to details,
      ),
      currentBooking(),
    )
    // The notification id is the bookingId.
    assertNotNull(notifications.getNotification(501))
    val vibrator = shadowOf(host.app.getSystemService(Vibrator::class.java))
    assertArrayEquals(longArrayOf(0, 500, 250, 500, 250, 500), vibrator.pattern)
    assertTrue(player()!!.isPlaying && player()!!.isLooping)

    // The same booking and instance again raise no second alert.
    notificationManager.cancelAll()
    // Three more polls return the same booking. The cleared notification staying absent shows that
    // none was posted again.
    polls(3)
    assertNull(notifications.getNotification(501))
    assertEquals(1, soundsPlayed("background_service"))
  }

  @Test
  fun extendedBookingPlaysTheExtensionSound() {
    body = direct(502, 9002, type = "EXTENDED")
    startPolling()

    assertTrue(host.idleUntil { soundsPlayed("background_service_extension") == 1 })
    // The plain count stays 0 because the trailing comma in the match keeps "background_service"
    // from matching the extension source.
    assertEquals(0, soundsPlayed("background_service"))
  }

  @Test
  fun legacyFormatAlertsWithoutStoring() {
    // A booking nested under instanceDetails.
    body = """{"data": {"instanceDetails": {"bookingId": 601, "instanceId": 7}}}"""
    startPolling()

    assertTrue(host.idleUntil { soundsPlayed("background_service") == 1 })
    assertNotNull(notifications.getNotification(601))
    // Alerted, with notification id 601, but not saved for getCurrentBooking.
    assertNull(currentBooking())
  }

  @Test
  fun emptyResponseClearsTheBookingStopsTheSoundAndAlertsAgainLater() {
    body = direct(501, 9001)
    startPolling()
    assertTrue(host.idleUntil { player()?.isPlaying == true })

    // An empty data object counts as no booking: the stored one is cleared and the player
    // released.
    body = """{"data": {}}"""
    assertTrue(host.idleUntil { currentBooking() == null && player() == null })
    notificationManager.cancelAll()

    // After that clear, the same booking and instance alert again, giving a second sound.
    body = direct(501, 9001)
    assertTrue(host.idleUntil { soundsPlayed("background_service") == 2 })
    assertNotNull(notifications.getNotification(501))

    // A null data field clears the booking in the same way.
    body = """{"data": null}"""
    assertTrue(host.idleUntil { currentBooking() == null && player() == null })
  }

  @Test
  fun noTokenOrOutsideTheShiftMeansNoRequest() {
    startPolling(token = null)
    // 400 ms is about four intervals, with no request.
    Thread.sleep(400)
    assertEquals(0, server.requestCount)
    // Destroyed so that the second case starts a fresh service.
    host.destroyServices()

    // The shift starts in an hour. The service keeps running but does not request.
    startPolling(startHours = 1, endHours = 2)
    Thread.sleep(400)
    assertEquals(0, server.requestCount)
    assertTrue(host.services.isNotEmpty())
  }

  @Test
  fun shiftEndInThePastStopsTheServiceByItself() {
    // The shift ended an hour ago.
    startPolling(startHours = -3, endHours = -1)

    assertTrue(host.idleUntil { shadowOf(host.service<AutoBookingPollingService>()).isStoppedBySelf })
    // Processes the self-stop so that the service is destroyed.
    host.pumpServices()
    assertTrue(host.services.isEmpty())
    assertEquals(0, server.requestCount)
    // The default is true, so false proves the flag was written as false.
    assertFalse(prefs.getBoolean("is_polling_active", true))
  }

  @Test
  fun respondToBookingClearsTheAnsweredBookingAndStopsTheAlert() {
    body = direct(501, 9001)
    startPolling()
    assertTrue(host.idleUntil { player()?.isPlaying == true })

    // A different instance leaves the stored booking untouched.
    booking.call("respondToBooking", mapOf("instanceId" to 1.0, "partnerResponse" to "ACCEPTED"))
    assertEquals(9001, currentBooking()!!["instanceId"])

    assertTrue(booking.call("respondToBooking", mapOf("instanceId" to 9001.0, "partnerResponse" to "ACCEPTED")).isSettled)
    // Delivers the stop-sound broadcast to the service.
    host.idle()
    assertNull(currentBooking())
    // The snake_case key is gone as well.
    assertFalse(prefs.contains("current_booking"))
    assertNull(player())
  }

  @Test
  fun stopPollingClearsTheConfigAndStopsTheService() {
    startPolling()
    // Confirms polling has started before it is stopped.
    polls(1)

    assertTrue(booking.call("stopPolling").isSettled)
    host.pumpServices()

    assertTrue(host.services.isEmpty())
    assertFalse(prefs.contains("base_url"))
    assertFalse(prefs.getBoolean("is_polling_active", true))
    val count = server.requestCount
    // Three intervals pass without a new request.
    Thread.sleep(300)
    assertEquals(count, server.requestCount)
  }

  @Test
  fun nullIntentRestartResumesOnlyAnActiveConfigWithinTheShift() {
    tracking.call("setAuthToken", "jwt-1")
    persistConfig(-1, 1)
    val resumed = Robolectric.buildService(AutoBookingPollingService::class.java).create().get()
    // A null intent is how Android restarts a sticky service.
    resumed.onStartCommand(null, 0, 1)
    polls(2)
    assertFalse(shadowOf(resumed).isStoppedBySelf)
    resumed.onDestroy()

    // Same active config, but the shift starts an hour from now.
    persistConfig(1, 2)
    val outside = Robolectric.buildService(AutoBookingPollingService::class.java).create().get()
    outside.onStartCommand(null, 0, 1)
    assertTrue(shadowOf(outside).isStoppedBySelf)
    // Restarting outside the shift also clears the persisted config.
    assertFalse(prefs.contains("base_url"))
    outside.onDestroy()
  }

  @Test
  fun taskRemovalStartsPollingAgainFromThePersistedConfig() {
    persistConfig(-1, 1)
    val service = Robolectric.buildService(AutoBookingPollingService::class.java).create().get()

    // Removing the task makes the service schedule its own restart.
    service.onTaskRemoved(null)

    // The restart intent rebuilds the start extras from preferences. The interval travels as a
    // Long.
    val restart = shadowOf(host.app).nextStartedService
    assertEquals(AutoBookingPollingService.ACTION_START, restart.action)
    assertEquals(server.url("/").toString(), restart.getStringExtra("base_url"))
    assertEquals(100L, restart.getLongExtra("interval_ms", 0))
    assertEquals(prefs.getString("shift_end_time", null), restart.getStringExtra("shift_end_time"))
    service.onDestroy()
  }
}
