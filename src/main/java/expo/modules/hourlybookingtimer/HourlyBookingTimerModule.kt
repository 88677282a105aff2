/*
 * Connects JavaScript to HourlyBookingTimerService in both directions. The async functions each
 * build an Intent with an action string (START_TIMER, STOP_TIMER, STOP_SOUND or ADD_EXTENSION) and
 * send it to that service. The service's tick, completion and nudge broadcasts come back through
 * three dynamic receivers, which copy the intent extras into JS events. The receivers are
 * registered in OnCreate and removed in OnDestroy, and the three nullable fields carry them
 * between the two. Extension lists are flattened into a JSON string extra. Failures are returned
 * to JS as a success/message map rather than thrown.
 */
package expo.modules.hourlybookingtimer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.util.Log
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import org.json.JSONArray
import org.json.JSONObject

class HourlyBookingTimerModule : Module() {
  /**
   * These hold the receiver instances so the unregister methods can pass the same objects back to
   * unregisterReceiver. They stay null until OnCreate runs and are not cleared after
   * unregistering.
   */
  private var completeReceiver: BroadcastReceiver? = null
  private var tickReceiver: BroadcastReceiver? = null
  private var nudgeReceiver: BroadcastReceiver? = null

  /**
   * Turns the service's about-to-complete broadcast into the onTimerAboutToCompleteNudge JS event.
   */
  private fun registerNudgeReceiver() {
    nudgeReceiver = object : BroadcastReceiver() {
      override fun onReceive(context: Context?, intent: Intent?) {
        // Extras that are missing fall back to an empty string, 0 or false, so JS always gets
        // every key.
        if (intent?.action == "HOURLY_TIMER_ABOUT_TO_COMPLETE_NUDGE") {
          val bookingId = intent.getStringExtra("bookingId") ?: ""
          val serviceName = intent.getStringExtra("serviceName") ?: ""
          val remainingSeconds = intent.getLongExtra("remainingSeconds", 0)
          val isExtensionPhase = intent.getBooleanExtra("isExtensionPhase", false)

          Log.d("HourlyBookingTimerModule", "Timer about to complete nudge for booking: $bookingId, remaining: ${remainingSeconds}s")

          // remainingSeconds arrives as a Long and is narrowed with toInt. timestamp is the time
          // this receiver handled the broadcast, not the time the service sent it.
          sendEvent(
            "onTimerAboutToCompleteNudge",
            mapOf(
              "bookingId" to bookingId,
              "serviceName" to serviceName,
              "remainingSeconds" to remainingSeconds.toInt(),
              "isExtensionPhase" to isExtensionPhase,
              "timestamp" to System.currentTimeMillis()
            )
          )
        }
      }
    }

    val filter = IntentFilter("HOURLY_TIMER_ABOUT_TO_COMPLETE_NUDGE")
    // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. The constant only exists
    // from API 33, so older versions use the overload without flags.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      appContext.reactContext?.registerReceiver(nudgeReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
    } else {
      appContext.reactContext?.registerReceiver(nudgeReceiver, filter)
    }
    Log.d("HourlyBookingTimerModule", "Timer about to complete nudge receiver registered")
  }

  /**
   * Forwards HOURLY_TIMER_COMPLETED as onTimerComplete, carrying only bookingId, serviceName and a
   * receipt timestamp.
   */
  private fun registerCompleteReceiver() {
    completeReceiver = object : BroadcastReceiver() {
      override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action == "HOURLY_TIMER_COMPLETED") {
          val bookingId = intent.getStringExtra("bookingId") ?: ""
          val serviceName = intent.getStringExtra("serviceName") ?: ""

          Log.d("HourlyBookingTimerModule", "Timer completed for booking: $bookingId")

          sendEvent(
            "onTimerComplete",
            mapOf(
              "bookingId" to bookingId,
              "serviceName" to serviceName,
              "timestamp" to System.currentTimeMillis()
            )
          )
        }
      }
    }

    val filter = IntentFilter("HOURLY_TIMER_COMPLETED")
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      appContext.reactContext?.registerReceiver(completeReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
    } else {
      appContext.reactContext?.registerReceiver(completeReceiver, filter)
    }
    Log.d("HourlyBookingTimerModule", "Timer complete receiver registered")
  }

  /**
   * Forwards every HOURLY_TIMER_TICK broadcast as onTimerTick. It logs once per tick, so the debug
   * log grows with timer length.
   */
  private fun registerTickReceiver() {
    tickReceiver = object : BroadcastReceiver() {
      override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action == "HOURLY_TIMER_TICK") {
          val bookingId = intent.getStringExtra("bookingId") ?: ""
          val serviceName = intent.getStringExtra("serviceName") ?: ""
          val remainingSeconds = intent.getLongExtra("remainingSeconds", 0)
          val isExtensionPhase = intent.getBooleanExtra("isExtensionPhase", false)
          // totalDurationSeconds defaults to 0 when the service omits it, and like
          // remainingSeconds it is narrowed to Int.
          val totalDurationSeconds = intent.getLongExtra("totalDurationSeconds", 0)

          Log.d("HourlyBookingTimerModule", "Timer tick for booking: $bookingId, remaining: $remainingSeconds, isExtension: $isExtensionPhase")

          sendEvent(
            "onTimerTick",
            mapOf(
              "bookingId" to bookingId,
              "serviceName" to serviceName,
              "remainingSeconds" to remainingSeconds.toInt(),
              "timestamp" to System.currentTimeMillis(),
              "isExtensionPhase" to isExtensionPhase,
              "totalDurationSeconds" to totalDurationSeconds.toInt()
            )
          )
        }
      }
    }

    val filter = IntentFilter("HOURLY_TIMER_TICK")
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      appContext.reactContext?.registerReceiver(tickReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
    } else {
      appContext.reactContext?.registerReceiver(tickReceiver, filter)
    }
    Log.d("HourlyBookingTimerModule", "Timer tick receiver registered")
  }

  /**
   * unregisterReceiver throws if the receiver was never registered, for example when reactContext
   * was null in OnCreate. The catch logs that case instead of letting teardown fail.
   */
  private fun unregisterNudgeReceiver() {
    try {
      nudgeReceiver?.let {
        appContext.reactContext?.unregisterReceiver(it)
        Log.d("HourlyBookingTimerModule", "Timer about to complete nudge receiver unregistered")
      }
    } catch (e: Exception) {
      Log.e("HourlyBookingTimerModule", "Failed to unregister nudge receiver: ${e.message}", e)
    }
  }

  private fun unregisterCompleteReceiver() {
    try {
      completeReceiver?.let {
        appContext.reactContext?.unregisterReceiver(it)
        Log.d("HourlyBookingTimerModule", "Timer complete receiver unregistered")
      }
    } catch (e: Exception) {
      Log.e("HourlyBookingTimerModule", "Failed to unregister receiver: ${e.message}", e)
    }
  }

  private fun unregisterTickReceiver() {
    try {
      tickReceiver?.let {
        appContext.reactContext?.unregisterReceiver(it)
        Log.d("HourlyBookingTimerModule", "Timer tick receiver unregistered")
      }
    } catch (e: Exception) {
      Log.e("HourlyBookingTimerModule", "Failed to unregister tick receiver: ${e.message}", e)
    }
  }

  override fun definition() = ModuleDefinition {
    Name("HourlyBookingTimer")

    // These names must match the strings passed to sendEvent in the receivers, or JS listeners
    // will not get the events.
    Events("onTimerComplete", "onTimerTick", "onTimerAboutToCompleteNudge")

    // Registering all three receivers before any JS call means broadcasts from a timer started
    // later are not missed.
    OnCreate {
      registerCompleteReceiver()
      registerTickReceiver()
      registerNudgeReceiver()
    }

    OnDestroy {
      unregisterCompleteReceiver()
      unregisterTickReceiver()
      unregisterNudgeReceiver()
    }

    // Here the extras use snake_case keys (booking_id, duration_minutes, service_name), unlike the
    // camelCase keys the service broadcasts back.
    AsyncFunction("startTimer") {
        bookingId: String,
        durationMinutes: Int,
        serviceName: String,
        extensionDetails: List<Map<String, Any>>? ->
      try {
        Log.d("HourlyBookingTimerModule", "Starting timer for booking: $bookingId, duration: $durationMinutes mins")

        val intent = Intent(appContext.reactContext, HourlyBookingTimerService::class.java).apply {
          action = "START_TIMER"
          putExtra("booking_id", bookingId)
          putExtra("duration_minutes", durationMinutes)
          putExtra("service_name", serviceName)

          // Add extension details if provided
          if (extensionDetails != null && extensionDetails.isNotEmpty()) {
            try {
              val extensionsArray = JSONArray()
              extensionDetails.forEach { extMap ->
                val extObj = JSONObject().apply {
                  // JS numbers arrive as Number (usually Double), so each field is cast to Number
                  // and then converted, and a missing or wrongly typed field becomes 0, "" or 0.0.
                  // Example: {bookingId: 42, estimatedTimeInMinutes: 30.7} becomes
                  // {"bookingId":42,"estimatedTimeInMinutes":30,"status":"",...,"gst":0.0}.
                  put("bookingId", (extMap["bookingId"] as? Number)?.toInt() ?: 0)
                  put("bookingType", extMap["bookingType"] as? String ?: "")
                  put("estimatedTimeInMinutes", (extMap["estimatedTimeInMinutes"] as? Number)?.toInt() ?: 0)
                  put("instanceId", (extMap["instanceId"] as? Number)?.toLong() ?: 0L)
                  put("status", extMap["status"] as? String ?: "")
                  put("subStatus", extMap["subStatus"] as? String ?: "")
                  put("totalPrice", (extMap["totalPrice"] as? Number)?.toDouble() ?: 0.0)
                  put("totalAfterDiscount", (extMap["totalAfterDiscount"] as? Number)?.toDouble() ?: 0.0)
                  put("discount", (extMap["discount"] as? Number)?.toDouble() ?: 0.0)
                  put("gst", (extMap["gst"] as? Number)?.toDouble() ?: 0.0)
                }
                extensionsArray.put(extObj)
              }
              putExtra("extension_details", extensionsArray.toString())
              Log.d("HourlyBookingTimerModule", "Extension details passed: ${extensionDetails.size} extensions")
            } catch (e: Exception) {
              Log.e("HourlyBookingTimerModule", "Failed to serialize extension details: ${e.message}", e)
            }
          }
        }

        // From API 26 a background app must use startForegroundService. The service then has to
        // call startForeground shortly afterward, or the system stops the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          appContext.reactContext?.startForegroundService(intent)
        } else {
          appContext.reactContext?.startService(intent)
        }

        Log.i("HourlyBookingTimerModule", "Timer service started successfully")

        // success only means the intent was handed to the system. It does not confirm the service
        // started, and a null reactContext also ends up here.
        mapOf(
          "success" to true,
          "message" to "Timer started successfully"
        )
      } catch (e: Exception) {
        Log.e("HourlyBookingTimerModule", "Failed to start timer: ${e.message}", e)
        mapOf(
          "success" to false,
          "message" to "Failed to start timer: ${e.message}"
        )
      }
    }

    // Uses plain startService to deliver STOP_TIMER to the service that is already running, not to
    // start a new one.
    AsyncFunction("stopTimer") {
      try {
        Log.d("HourlyBookingTimerModule", "Stopping timer")

        val intent = Intent(appContext.reactContext, HourlyBookingTimerService::class.java).apply {
          action = "STOP_TIMER"
        }
        appContext.reactContext?.startService(intent)

        Log.i("HourlyBookingTimerModule", "Timer stopped successfully")

        mapOf(
          "success" to true,
          "message" to "Timer stopped successfully"
        )
      } catch (e: Exception) {
        Log.e("HourlyBookingTimerModule", "Failed to stop timer: ${e.message}", e)
        mapOf(
          "success" to false,
          "message" to "Failed to stop timer: ${e.message}"
        )
      }
    }

    // Sends STOP_SOUND the same way as stopTimer. What stops, and whether the timer keeps running,
    // is decided by the service.
    AsyncFunction("stopSound") {
      try {
        Log.d("HourlyBookingTimerModule", "Stopping sound")

        val intent = Intent(appContext.reactContext, HourlyBookingTimerService::class.java).apply {
          action = "STOP_SOUND"
        }
        appContext.reactContext?.startService(intent)

        Log.i("HourlyBookingTimerModule", "Sound stopped successfully")

        mapOf(
          "success" to true,
          "message" to "Sound stopped successfully"
        )
      } catch (e: Exception) {
        Log.e("HourlyBookingTimerModule", "Failed to stop sound: ${e.message}", e)
        mapOf(
          "success" to false,
          "message" to "Failed to stop sound: ${e.message}"
        )
      }
    }

    // Queues more extension entries onto a running timer through the ADD_EXTENSION action.
    AsyncFunction("addExtension") { extensionDetails: List<Map<String, Any>> ->
      try {
        Log.d("HourlyBookingTimerModule", "Adding extension to timer queue")

        // The parameter type is non-null, so in practice this rejects only an empty list, and it
        // does so before any intent is built.
        if (extensionDetails.isNullOrEmpty()) {
          return@AsyncFunction mapOf(
            "success" to false,
            "message" to "Extension details are required"
          )
        }

        val intent = Intent(appContext.reactContext, HourlyBookingTimerService::class.java).apply {
          action = "ADD_EXTENSION"
        }

        try {
          // The field mapping is the same as in startTimer. If the two copies drift apart, the
          // service will see different JSON for the same input.
          val extensionsArray = JSONArray()
          extensionDetails.forEach { extMap ->
            val extObj = JSONObject().apply {
              put("bookingId", (extMap["bookingId"] as? Number)?.toInt() ?: 0)
              put("bookingType", extMap["bookingType"] as? String ?: "")
              put("estimatedTimeInMinutes", (extMap["estimatedTimeInMinutes"] as? Number)?.toInt() ?: 0)
              put("instanceId", (extMap["instanceId"] as? Number)?.toLong() ?: 0L)
              put("status", extMap["status"] as? String ?: "")
              put("subStatus", extMap["subStatus"] as? String ?: "")
              put("totalPrice", (extMap["totalPrice"] as? Number)?.toDouble() ?: 0.0)
              put("totalAfterDiscount", (extMap["totalAfterDiscount"] as? Number)?.toDouble() ?: 0.0)
              put("discount", (extMap["discount"] as? Number)?.toDouble() ?: 0.0)
              put("gst", (extMap["gst"] as? Number)?.toDouble() ?: 0.0)
            }
            extensionsArray.put(extObj)
          }
          intent.putExtra("extension_details", extensionsArray.toString())
          Log.d("HourlyBookingTimerModule", "Extension details queued: ${extensionDetails.size} extension(s)")
        } catch (e: Exception) {
          Log.e("HourlyBookingTimerModule", "Failed to serialize extension details: ${e.message}", e)
        }

        appContext.reactContext?.startService(intent)

        Log.i("HourlyBookingTimerModule", "Extension queued successfully")

        mapOf(
          "success" to true,
          "message" to "Extension queued successfully"
        )
      } catch (e: Exception) {
        Log.e("HourlyBookingTimerModule", "Failed to queue extension: ${e.message}", e)
        mapOf(
          "success" to false,
          "message" to "Failed to queue extension: ${e.message}"
        )
      }
    }

    // A synchronous Function that reads the service's static isTimerRunning flag directly. It
    // reflects the service's state in this process without sending an intent.
    Function("isTimerRunning") {
      HourlyBookingTimerService.isTimerRunning
    }

    // Each time JS sets the url prop, the view's webView loads that address again.
    View(HourlyBookingTimerView::class) {
      Prop("url") { view: HourlyBookingTimerView, url: String ->
        view.webView.loadUrl(url)
      }

      Events("onLoad")
    }
  }
}
