/*
 * Tests the hourly timer module and HourlyBookingTimerService on the shadow clock. host.advance
 * moves time forward, and each step emits onTimerTick events. The helpers pass numbers as doubles,
 * as JavaScript would, and pump services so that a start intent runs and its first tick is
 * recorded. Timer state survives in HourlyBookingTimerPrefs under keys suffixed with the booking
 * id. saveState seeds that state, and killAndRestart imitates Android restarting a killed sticky
 * service. Warning nudges come at 15% of the total left, extensions included. Extensions run in
 * the order they are queued, and completion plays the alarm.
 */
package expo.modules.hourlybookingtimer

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.HandlerThread
import android.widget.FrameLayout
import android.widget.TextView
import expo.modules.kotlin.ModuleHolder
import host.TestHost
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystem
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class HourlyBookingTimerModuleTest {
  private val host = TestHost()
  private lateinit var timer: ModuleHolder

  @Before
  fun setUp() {
    // The clock starts near zero; saved start times in the past need room before now.
    ShadowSystemClock.advanceBy(Duration.ofHours(1))
    // Loaded after the clock advances, so the module starts at that time.
    timer = host.load(HourlyBookingTimerModule())
  }

  @After
  fun tearDown() = host.destroyServices()

  private fun start(minutes: Int, vararg extensions: Map<String, Any>, bookingId: String = "B1"): Any? {
    // An empty vararg is sent as null rather than as an empty list.
    val result = timer.call("startTimer", bookingId, minutes.toDouble(), "Hourly Cleaning", extensions.toList().ifEmpty { null })
    host.pumpServices()
    return result.value
  }

  private fun addExtension(vararg extensions: Map<String, Any>): Any? =
    timer.call("addExtension", extensions.toList()).value.also { host.pumpServices() }

  private fun ext(instanceId: Int, minutes: Int, type: String = "EXTENDED") =
    mapOf("instanceId" to instanceId.toDouble(), "estimatedTimeInMinutes" to minutes.toDouble(), "bookingType" to type)

  /**
   * Drops the timestamp so that ticks compare as plain maps.
   */
  private fun lastTick() = host.eventsNamed("onTimerTick").last() - "timestamp"

  private fun tick(remaining: Int, total: Int, extension: Boolean = false, name: String = "Hourly Cleaning") = mapOf(
    "bookingId" to "B1", "serviceName" to name, "remainingSeconds" to remaining,
    "isExtensionPhase" to extension, "totalDurationSeconds" to total,
  )

  private fun running() = timer.call("isTimerRunning").value

  private fun player(name: String) = ReflectionHelpers.getField<MediaPlayer?>(host.service<HourlyBookingTimerService>(), name)

  /**
   * The timer's notification is posted with id 2001.
   */
  private fun notification() = shadowOf(host.app.getSystemService(NotificationManager::class.java)).getNotification(2001)

  /**
   * Stores a start time secondsAgo before now on the shadow clock, keyed by the booking id.
   */
  private fun saveState(bookingId: String, secondsAgo: Long, durationSeconds: Long) {
    host.app.getSharedPreferences("HourlyBookingTimerPrefs", Context.MODE_PRIVATE).edit()
      .putString("active_booking_id", bookingId)
      .putLong("timer_start_timestamp_$bookingId", ShadowSystem.currentTimeMillis() - secondsAgo * 1000)
      .putLong("total_duration_at_start_$bookingId", durationSeconds)
      .commit()
  }

  /** The process dies without onDestroy, and Android restarts the sticky service with a null intent. */
  private fun killAndRestart() {
    // Removed from the host without onDestroy, as if the process died.
    val killed = host.services.remove(HourlyBookingTimerService::class.java.name)!!.get()
    // Stops the old handler thread so the killed instance ticks no more.
    ReflectionHelpers.getField<HandlerThread>(killed, "handlerThread").quit()
    val restarted = Robolectric.buildService(HourlyBookingTimerService::class.java).create()
    host.services[HourlyBookingTimerService::class.java.name] = restarted
    restarted.get().onStartCommand(null, 0, 1)
    host.idle()
  }

  @Test
  fun startTimerTicksDownAndSplitsTheTimeInItsNotification() {
    assertEquals(false, running())
    // 62 minutes is 3720 s.
    assertEquals(mapOf("success" to true, "message" to "Timer started successfully"), start(62))
    assertEquals(tick(3720, 3720), lastTick())

    // After 55 s, 3665 s are left, which is 1 h 1 min 5 s.
    host.advance(Duration.ofSeconds(55))

    assertEquals(tick(3665, 3720), lastTick())
    assertEquals(true, running())
    val posted = notification()
    val icon = posted.smallIcon?.resId ?: 0
    assertTrue(icon != 0)
    assertEquals(host.app.applicationInfo.icon, icon)
    val content = posted.contentView
    assertEquals(R.layout.notification_hourly_timer, content.layoutId)
    val view = content.apply(host.app, FrameLayout(host.app))
    val texts = listOf(R.id.notification_title, R.id.timer_hours, R.id.timer_minutes, R.id.timer_seconds)
      .map { view.findViewById<TextView>(it)!!.text.toString() }
    // The remaining time is split into zero-padded hours, minutes and seconds.
    assertEquals(listOf("Hourly Cleaning", "01", "01", "05"), texts)
  }

  @Test
  fun warningNudgeArrivesAtFifteenPercentOfTheTotalLeft() {
    start(10)
    // 600 s total, so the threshold is 90 s. At 509 s, 91 s are left.
    host.advance(Duration.ofSeconds(509))
    assertTrue(host.eventsNamed("onTimerAboutToCompleteNudge").isEmpty())

    // At 510 s, 90 s are left and the nudge fires.
    host.advance(Duration.ofSeconds(1))

    val nudge = host.eventsNamed("onTimerAboutToCompleteNudge").single()
    assertEquals(listOf("B1", 90, false), listOf(nudge["bookingId"], nudge["remainingSeconds"], nudge["isExtensionPhase"]))
    assertTrue(player("warningPlayer")!!.isPlaying)
  }

  @Test
  fun queuedExtensionsRunInOrderThenTheTimerCompletes() {
    // A 60 s base, then 120 s and 60 s extensions: 240 s in all, with a 36 s threshold.
    start(1, ext(1, 2, "HOURLY"), ext(2, 1))

    host.advance(Duration.ofSeconds(61))
    // The HOURLY extension keeps the base name.
    assertEquals(tick(120, 120, extension = true), lastTick())
    // 20 s of the first extension and the second one's 60 s are left: above the 36 s threshold.
    host.advance(Duration.ofSeconds(100))
    assertTrue(host.eventsNamed("onTimerAboutToCompleteNudge").isEmpty())
    host.advance(Duration.ofSeconds(21))
    // The EXTENDED extension ticks under the extended name.
    assertEquals(tick(60, 60, extension = true, name = "Extended Hourly Cleaning"), lastTick())
    assertTrue(host.eventsNamed("onTimerComplete").isEmpty())
    // The last 60 s run out and the timer completes.
    host.advance(Duration.ofSeconds(61))

    val complete = host.eventsNamed("onTimerComplete").single()
    assertEquals(listOf("B1", "Extended Hourly Cleaning"), listOf(complete["bookingId"], complete["serviceName"]))
    val title = notification().contentView.apply(host.app, FrameLayout(host.app))
      .findViewById<TextView>(R.id.notification_title)!!.text.toString()
    assertEquals("⏰ Hourly Booking ka time khatm hua.", title)
    assertTrue(player("alarmPlayer")!!.isPlaying)
    assertEquals(false, running())
  }

  @Test
  fun addExtensionQueuesOnceAndGrowsTheTotalWhileRunning() {
    // Rejected before any timer exists, because the list is empty.
    assertEquals(mapOf("success" to false, "message" to "Extension details are required"), addExtension())
    start(10)
    assertEquals(mapOf("success" to true, "message" to "Extension queued successfully"), addExtension(ext(1, 10)))
    // The repeated instanceId is ignored.
    addExtension(ext(1, 10))

    // The total is now 1200 s with a 180 s threshold, so 90 s before the base ends is no warning.
    host.advance(Duration.ofSeconds(510))
    assertTrue(host.eventsNamed("onTimerAboutToCompleteNudge").isEmpty())
    // At 601 s the base has ended and the 600 s extension is running.
    host.advance(Duration.ofSeconds(91))
    assertEquals(tick(600, 600, extension = true, name = "Extended Hourly Cleaning"), lastTick())
    // The repeated instanceId was skipped, so the timer completes after one extension.
    host.advance(Duration.ofSeconds(601))
    assertEquals(1, host.eventsNamed("onTimerComplete").size)
  }

  @Test
  fun addExtensionAfterTheTimerHasEndedStartsItAtOnce() {
    start(1)
    host.advance(Duration.ofSeconds(61))
    assertEquals(1, host.eventsNamed("onTimerComplete").size)

    // Added after completion, so it starts at once as the new phase.
    addExtension(ext(5, 1))

    assertEquals(tick(60, 60, extension = true, name = "Extended Hourly Cleaning"), lastTick())
    assertEquals(true, running())
  }

  @Test
  fun stopTimerAndStopSoundEndTheTimerAndTheService() {
    start(10)
    // Stopping clears the saved active booking as well as ending the service.
    assertEquals(mapOf("success" to true, "message" to "Timer stopped successfully"), timer.call("stopTimer").value)
    host.pumpServices()
    assertTrue(host.services.isEmpty())
    assertEquals(false, running())
    val prefs = host.app.getSharedPreferences("HourlyBookingTimerPrefs", Context.MODE_PRIVATE)
    assertFalse(prefs.contains("active_booking_id"))

    start(10)
    // At 510 s the warning sound is playing.
    host.advance(Duration.ofSeconds(510))
    val warning = player("warningPlayer")!!
    // stopSound also ends the timer and its service.
    assertEquals(mapOf("success" to true, "message" to "Sound stopped successfully"), timer.call("stopSound").value)
    host.pumpServices()
    assertTrue(host.services.isEmpty())
    assertFalse(warning.isPlaying)
    assertEquals(false, running())
  }

  @Test
  fun stopSoundBroadcastStopsTheSoundsButNotTheTimer() {
    start(10)
    host.advance(Duration.ofSeconds(510))
    assertTrue(player("warningPlayer")!!.isPlaying)

    // The broadcast is limited to this app's package.
    host.app.sendBroadcast(Intent("STOP_HOURLY_TIMER_SOUND").setPackage(host.app.packageName))
    host.idle()

    // The warning player is released, while the timer keeps counting.
    assertNull(player("warningPlayer"))
    assertEquals(true, running())
  }

  @Test
  fun startTimerForASavedBookingContinuesFromItsSavedStart() {
    saveState("B1", secondsAgo = 100, durationSeconds = 600)

    // A saved start 100 s ago with 600 s total leaves 500 s.
    start(10)

    assertEquals(tick(500, 600), lastTick())

    // Another booking, with nothing saved, starts afresh while this one is still counting down.
    start(5, bookingId = "B2")

    // B2's 5 minutes make 300 s, unaffected by B1's saved state.
    assertEquals(tick(300, 300) + ("bookingId" to "B2"), lastTick())
  }

  @Test
  fun aKilledTimerResumesWithItsQueuedExtensionsAndTheirElapsedTime() {
    // A 60 s base followed by a 120 s extension.
    start(1, ext(1, 2))
    host.advance(Duration.ofSeconds(30))

    killAndRestart()
    // 30 s of the base had passed before the kill, so 30 s are left.
    assertEquals(tick(30, 60), lastTick())
    // The queued extension survives the restart and starts when the base runs out.
    host.advance(Duration.ofSeconds(31))
    assertEquals(tick(120, 120, extension = true, name = "Extended Hourly Cleaning"), lastTick())

    // 50 s into the extension, 70 s remain.
    host.advance(Duration.ofSeconds(50))
    killAndRestart()
    assertEquals(true, running())
    // After the restart the tick carries the name "Hourly Cleaning".
    assertEquals(tick(70, 120, extension = true), lastTick())
    // The app starts the same booking again, with its base duration.
    start(1, ext(1, 2))
    // Starting again does not reset the elapsed extension time.
    assertEquals(tick(70, 120, extension = true), lastTick())
    assertTrue(host.eventsNamed("onTimerComplete").isEmpty())
  }

  @Test
  fun nullIntentRestartResumesTheActiveBookingOrStops() {
    saveState("B2", secondsAgo = 100, durationSeconds = 600)
    val service = Robolectric.buildService(HourlyBookingTimerService::class.java).create().get()
    // Resumes B2 from its saved start, 100 s into 600 s.
    service.onStartCommand(null, 0, 1)
    host.idle()
    val resumed = host.eventsNamed("onTimerTick").last()
    assertEquals(listOf("B2", "Hourly Cleaning", 500), listOf(resumed["bookingId"], resumed["serviceName"], resumed["remainingSeconds"]))
    assertEquals(true, running())
    service.onDestroy()

    val idle = Robolectric.buildService(HourlyBookingTimerService::class.java).create().get()
    // This second null-intent start stops itself, as asserted below.
    idle.onStartCommand(null, 0, 1)
    assertTrue(shadowOf(idle).isStoppedBySelf)
    idle.onDestroy()
  }

  @Test
  fun isTimerRunningIsFalseOnceTheServiceIsDestroyed() {
    start(10)
    assertEquals(true, running())

    // Once the service is destroyed, the module reports that no timer is running.
    host.destroyServices()

    assertEquals(false, running())
  }

  @Test
  fun timerViewLoadsItsUrlAndReportsTheLoad() {
    val view = timer.createView(host.app) as HourlyBookingTimerView
    // Setting the url prop loads it into the view's WebView.
    timer.setViewProp(view, "url", "https://example.com/timer")
    val webView = shadowOf(view.webView)
    assertEquals("https://example.com/timer", webView.lastLoadedUrl)

    // Simulates the page finishing, which makes the view emit onLoad.
    webView.webViewClient.onPageFinished(view.webView, "https://example.com/timer")

    // The load event is the only event recorded.
    assertEquals(listOf("onLoad" to mapOf("url" to "https://example.com/timer")), host.events)
  }
}
