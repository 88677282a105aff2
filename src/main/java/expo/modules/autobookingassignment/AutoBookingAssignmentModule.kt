/*
 * Exposes four promise-based functions to JavaScript under the name AutoBookingAssignment. Two of
 * them only send intents to AutoBookingPollingService. The other two work on the booking JSON that
 * the service has stored in shared preferences. Every function resolves null or a parsed booking,
 * and otherwise rejects with its own error code. Any exception inside a function, including a
 * missing React context, becomes that rejection. getCurrentBooking returns something only after
 * startPolling has run and the service has saved a booking.
 */
package expo.modules.autobookingassignment

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import org.json.JSONArray
import org.json.JSONObject

/**
 * Bridges AutoBookingPollingService and JS. startPolling and stopPolling send the service's
 * ACTION_START and ACTION_STOP. The service stores each new booking in the
 * "auto_booking_assignment" preferences; getCurrentBooking reads it back, and respondToBooking
 * clears it once the partner has answered on the phone.
 */
class AutoBookingAssignmentModule : Module() {
  /**
   * Evaluated again on every access rather than cached. When the React context is gone it throws,
   * and because every use sits inside a try block, the caller gets a rejected promise instead of a
   * crash.
   */
  private val context: Context
    get() = appContext.reactContext
      ?: throw Exception("React context is null")

  /**
   * Opened on each access, using the same file name the service writes to, so reads always see the
   * service's latest apply().
   */
  private val preferences: SharedPreferences
    get() = context.getSharedPreferences("auto_booking_assignment", Context.MODE_PRIVATE)

  /**
   * Reads the JSON that the service's saveBookingToPrefs writes. type stays null when it was not
   * stored.
   */
  private fun parseStoredBooking(json: JSONObject) = BookingRequest().apply {
    // The has() check keeps a missing type as null, because optString would turn a missing value
    // into "".
    type = if (json.has("type")) json.getString("type") else null
    // optInt yields 0 when the key is missing or not a number, so a booking without an id reads as
    // bookingId 0.
    bookingId = json.optInt("bookingId")
    instanceId = json.optInt("instanceId")
    acceptanceTimeMs = json.optInt("acceptanceTimeMs")
    // A missing flag reads as false.
    showRejectOption = json.optBoolean("showRejectOption")
    // serviceDetails is assigned only when the stored JSON has an object under that key.
    json.optJSONObject("serviceDetails")?.let { details ->
      serviceDetails = ServiceDetails().apply {
        name = details.optString("name")
        address = details.optString("address")
        details.optJSONObject("location")?.let { loc ->
          location = Location().apply {
            // optDouble yields NaN for a missing coordinate.
            lat = loc.optDouble("lat")
            lng = loc.optDouble("lng")
          }
        }
        // A missing items array becomes an empty list rather than null.
        val itemsJson = details.optJSONArray("items") ?: JSONArray()
        items = (0 until itemsJson.length()).map { i ->
          val itemJson = itemsJson.getJSONObject(i)
          ServiceItem().apply {
            name = itemJson.optString("name")
            quantity = itemJson.optInt("quantity")
            unit = itemJson.optString("unit")
            // A missing image reads as "", which is what the tests expect for items stored without
            // one.
            image = itemJson.optString("image")
          }
        }
      }
    }
  }

  override fun definition() = ModuleDefinition {
    // JavaScript and the example host look the module up by this name.
    Name("AutoBookingAssignment")

    // config is converted from the JavaScript object, and every number arrives there as a double.
    AsyncFunction("startPolling") { config: PollingConfig, promise: Promise ->
      try {
        Log.d("AutoBookingAssignment", "Starting polling every ${config.intervalMs} ms")

        // Extra names are the ones the service reads for ACTION_START. The interval travels as a
        // Long because the service reads it with getLongExtra.
        val intent = Intent(context, AutoBookingPollingService::class.java).apply {
          action = AutoBookingPollingService.ACTION_START
          putExtra("base_url", config.baseUrl)
          putExtra("auth_token", config.authToken)
          putExtra("interval_ms", config.intervalMs.toLong())
          putExtra("shift_start_time", config.shiftStartTime)
          putExtra("shift_end_time", config.shiftEndTime)
        }
        // From API 26 a background app has to use startForegroundService, and the service must
        // then call startForeground itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          context.startForegroundService(intent)
        } else {
          context.startService(intent)
        }
        // Resolves as soon as the intent is sent, before the service has handled it or polled even
        // once.
        promise.resolve(null)
      } catch (e: Exception) {
        Log.e("AutoBookingAssignment", "Error starting polling", e)
        promise.reject("POLLING_START_ERROR", e.message, e)
      }
    }

    AsyncFunction("stopPolling") { promise: Promise ->
      try {
        Log.d("AutoBookingAssignment", "Stopping polling")
        // ACTION_STOP clears the persisted config before the service stops itself.
        val intent = Intent(context, AutoBookingPollingService::class.java).apply {
          action = AutoBookingPollingService.ACTION_STOP
        }
        // A plain start is enough here, because this intent only makes the already running service
        // stop.
        context.startService(intent)
        promise.resolve(null)
      } catch (e: Exception) {
        Log.e("AutoBookingAssignment", "Error stopping polling", e)
        promise.reject("POLLING_STOP_ERROR", e.message, e)
      }
    }

    // Resolves null when no booking is stored.
    AsyncFunction("getCurrentBooking") { promise: Promise ->
      try {
        // The key is the camelCase one that the service writes. getString returns null when
        // nothing was saved.
        val stored = preferences.getString("currentBooking", null)
        // JSON that cannot be parsed is rejected as BOOKING_READ_ERROR rather than returned.
        promise.resolve(stored?.let { parseStoredBooking(JSONObject(it)) })
      } catch (e: Exception) {
        Log.e("AutoBookingAssignment", "Error reading current booking", e)
        promise.reject("BOOKING_READ_ERROR", e.message, e)
      }
    }

    AsyncFunction("respondToBooking") { response: BookingResponse, promise: Promise ->
      try {
        Log.d("AutoBookingAssignment", "Partner response ${response.partnerResponse} for instance ${response.instanceId}")

        // The stored booking is removed under both key styles only when it is the one answered.
        val stored = preferences.getString("currentBooking", null)
        // The match is on instanceId only. For example, with 9001 stored, a response for instance
        // 1 leaves it in place and a response for 9001 removes it. A stored booking without
        // instanceId reads as 0.
        if (stored != null && JSONObject(stored).optInt("instanceId") == response.instanceId) {
          // apply() updates the in-memory preferences at once, so a getCurrentBooking that follows
          // already sees null.
          preferences.edit()
            .remove("currentBooking")
            .remove("bookingTimestamp")
            .remove("current_booking")
            .remove("booking_saved_at")
            .apply()
        }

        // Stops the looping alert; the service's receiver takes only broadcasts from this app.
        context.sendBroadcast(Intent("STOP_BOOKING_AUDIO").setPackage(context.packageName))
        // The broadcast above goes out even when no stored booking matched, so any answer silences
        // the alert.
        promise.resolve(null)
      } catch (e: Exception) {
        Log.e("AutoBookingAssignment", "Error responding to booking", e)
        promise.reject("BOOKING_RESPONSE_ERROR", e.message, e)
      }
    }
  }
}
