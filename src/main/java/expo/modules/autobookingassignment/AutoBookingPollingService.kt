/*
 * Runs an Android foreground service that polls a pending-booking endpoint on a background thread
 * while a shift window is open. It stores any new booking in SharedPreferences for the app to
 * read, and it alerts the user with a notification, vibration and a looping sound. Start and stop
 * arrive as intents. A start writes its config to the "auto_booking_assignment" preferences, so
 * that onCreate, a null-intent sticky restart or onTaskRemoved can rebuild the fields and resume.
 * The polling thread, the STOP_BOOKING_AUDIO receiver and the main thread all touch one
 * MediaPlayer under the service lock. The last processed booking and instance IDs are kept in
 * memory and in preferences so each assignment alerts once, and every sound start sends analytics
 * to CleverTap and Mixpanel on separate threads.
 */
package expo.modules.autobookingassignment

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Base64
import android.util.Log

import androidx.core.app.NotificationCompat

import com.clevertap.android.sdk.CleverTapAPI

import java.io.IOException
import java.io.InterruptedIOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

/**
 * Config lives in mutable fields that the start and restore paths write and the polling thread
 * reads. Because onBind returns null, the service is driven only through start intents and the
 * STOP_BOOKING_AUDIO broadcast.
 */
class AutoBookingPollingService : Service() {

    /**
     * This is the loop guard the polling thread checks at each step. stopPolling and onDestroy set
     * it true, and only startPolling resets it to false. That lets the thread's finally block tell
     * an explicit stop apart from an unexpected exit.
     */
    private var stopRequested = false
    /**
     * At most one reference is kept. startPolling first calls stopPolling, which interrupts this
     * thread, waits up to 2000 ms for it and then drops the reference.
     */
    private var pollingThread: Thread? = null
    /**
     * This is the current alert player. The alert methods replace it and stopSound releases and
     * nulls it, all while holding the service lock. onDestroy releases it without setting it to
     * null.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Set in onCreate and unregistered in onDestroy. Its only job is to stop the alert sound.
     */
    private var audioStopReceiver: BroadcastReceiver? = null
    /**
     * A partial wake lock with reference counting turned off, so one release undoes any number of
     * acquire calls on the same object. acquireWakeLock creates a new object each time and
     * overwrites this field.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * The path is appended by plain string concatenation, so this value must carry its own
     * trailing slash. An empty string counts as unconfigured in the restart checks.
     */
    private var baseUrl: String = ""
    /**
     * Sent as a Bearer token. fetchPendingBookingsSync overwrites it from the "react-native"
     * jwt_token key before each request, so the value from the intent only lasts until the first
     * poll.
     */
    private var authToken: String = ""
    /**
     * Milliseconds slept after each pass, 7000 when neither the intent nor the preferences supply
     * a value. It is also the error back-off, capped at 30000.
     */
    private var pollIntervalMs: Long = 7000
    
    // Shift timing
    private var shiftStartTime: String? = null
    /**
     * Both bounds are local-time strings in the yyyy-MM-dd'T'HH:mm:ss pattern. If either is null,
     * isWithinShift is false, so no fetch ever happens and the restart paths stop the service.
     */
    private var shiftEndTime: String? = null

    
    // Persist last processed IDs across process death
    private var lastBookingId: Int = -1
    /**
     * -1 in both fields means no booking has been processed yet. A response whose booking and
     * instance IDs both equal this pair is skipped. The pair is restored in onCreate and reset
     * whenever the server reports nothing pending.
     */
    private var lastInstanceId: Int = -1

    /**
     * One OkHttp client with default settings, shared by the polling thread and the Mixpanel
     * sender threads.
     */
    private val httpClient = OkHttpClient()

    /**
     * The following data classes mirror the direct-format booking JSON. parseBookingRequest fills
     * them, and saveBookingToPrefs writes them back under the same key names.
     */
    data class ServiceItem(
        var name: String = "",
        var quantity: Int = 0,
        var unit: String = "",
        var image: String = ""
    )

    /**
     * 0.0/0.0 is only the constructor default. parseBookingRequest always reads lat and lng from
     * the response, and a missing key throws.
     */
    data class Location(
        var lat: Double = 0.0,
        var lng: Double = 0.0
    )

    /**
     * items may be empty if the response array is empty. address and name are required keys when
     * parsing.
     */
    data class ServiceDetails(
        var items: List<ServiceItem> = emptyList(),
        var address: String = "",
        var location: Location = Location(),
        var name: String = ""
    )

    /**
     * type is the only nullable field. The value "EXTENDED" selects the extension sound; any other
     * value, including null, plays the normal booking sound.
     */
    data class BookingRequest(
        var bookingId: Int = 0,
        var instanceId: Int = 0,
        var acceptanceTimeMs: Int = 0,
        var showRejectOption: Boolean = false,
        var serviceDetails: ServiceDetails = ServiceDetails(),
        var type: String? = null
    )

    /**
     * Returning null means clients cannot bind to this service.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * The order of steps matters. Wake lock and restored IDs come first, so a resumed poll
     * compares against the stored pair. startForeground runs before polling resumes because a
     * service launched with startForegroundService must call it soon after starting, or the system
     * stops it.
     */
    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "Service created")
        
        // Acquire wake lock immediately
        acquireWakeLock()
        
        // Restore last processed booking IDs from SharedPreferences
        // This ensures we don't re-process bookings after app is killed/restarted
        restoreLastProcessedBooking()
        
        createNotificationChannel()
        
        // Start foreground immediately
        try {
            val initNotification = buildNotification("Initializing monitoring...")
            // From Android 14 the foreground service type is passed explicitly; DATA_SYNC is used
            // here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NOTIF_ID, initNotification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            } else {
                startForeground(NOTIF_ID, initNotification)
            }
            Log.i(TAG, "Foreground service started immediately in onCreate")
        } catch (e: Exception) {
            // A failure is only logged. The rest of onCreate still runs, including receiver
            // registration and the polling restore.
            Log.e(TAG, "Failed to start foreground in onCreate: ${e.message}", e)
        }
        
        // Listen for stop audio broadcast
        audioStopReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent?.action == "STOP_BOOKING_AUDIO") {
                    Log.d(TAG, "Received stop audio broadcast")
                    stopSound()
                }
            }
        }
        val filter = IntentFilter("STOP_BOOKING_AUDIO")
        // The flag-taking overload exists from API 33. RECEIVER_NOT_EXPORTED means only broadcasts
        // from this app reach the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(audioStopReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(audioStopReceiver, filter)
        }
        
        // Check if polling was active before service restart/app kill
        restorePollingIfActive()
    }

    override fun onDestroy() {
        Log.i(TAG, "Service destroyed - this should only happen on explicit stop or shift end")
        // Setting the flag before stopPolling means the finally block of the exiting thread sees
        // an explicit stop and does not post a restart.
        stopRequested = true
        // stopPolling also writes is_polling_active false, so the next onCreate will not resume
        // polling unless a new start arrives. The stored base URL and shift values stay.
        stopPolling()
        mediaPlayer?.release()
        // Release wake lock
        releaseWakeLock()
        audioStopReceiver?.let {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, so the error is logged rather than stopping onDestroy before
            // super.onDestroy.
            try {
                unregisterReceiver(it)
                Log.d(TAG, "Unregistered audio stop receiver")
            } catch (e: Exception) {
                Log.w(TAG, "Failed to unregister receiver: ${e.message}")
            }
        }
        super.onDestroy()
    }

    /**
     * Handles service restarts after kill.
     * START_STICKY will restart the service after process death, but we need to
     * re-initialize our state (baseUrl, authToken, etc.)
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i(TAG, "Service command received: ${intent?.action}, flags: $flags, startId: $startId")
        
        // An action other than start, stop or null matches no branch and still returns
        // START_STICKY without changing state.
        when (intent?.action) {
            ACTION_START -> {
                // Ensure wake lock is acquired whenever service starts
                if (wakeLock?.isHeld != true) {
                    acquireWakeLock()
                }
                
                // Normal start from JavaScript
                baseUrl = intent.getStringExtra("base_url") ?: ""
                authToken = intent.getStringExtra("auth_token") ?: ""
                pollIntervalMs = intent.getLongExtra("interval_ms", 7000)
                shiftStartTime = intent.getStringExtra("shift_start_time")
                shiftEndTime = intent.getStringExtra("shift_end_time")
                
                Log.d(TAG, "Config - Base URL: $baseUrl")
                Log.d(TAG, "Config - Interval: ${pollIntervalMs}ms")
                Log.d(TAG, "Config - Shift: $shiftStartTime to $shiftEndTime")
                
                Log.i(TAG, "Starting independent background service polling")
                // persistConfig marks is_polling_active true, stopPolling sets it false, and
                // startPolling sets it true again. The stored flag therefore ends up true once the
                // new thread is created.
                persistConfig()
                stopPolling()
                // Replaces the "Initializing monitoring..." text on the same notification ID
                // instead of posting a second notification.
                updateForegroundNotification()
                startPolling()
            }
            ACTION_STOP -> {
                Log.i(TAG, "Explicit stop command received")
                // The config is cleared first so that no restart path can find an active config.
                // stopSelf then leads to onDestroy, which calls stopPolling again on a null thread
                // and only resets the flags.
                clearPersistedConfig()
                stopPolling()
                stopSelf()
            }
            null -> {
                // Service was restarted by system after process death
                // intent is NULL when service restarts via START_STICKY
                Log.i(TAG, "Service restarted by system (null intent) - attempting to resume polling")
                
                // Ensure wake lock is acquired to keep CPU running when screen off
                if (wakeLock?.isHeld != true) {
                    acquireWakeLock()
                }
                
                // Always restore config from SharedPreferences first
                val prefs = getSharedPreferences("auto_booking_assignment", MODE_PRIVATE)
                val restoredBaseUrl = prefs.getString("base_url", "") ?: ""
                val restoredInterval = prefs.getLong("interval_ms", 7000)
                val restoredShiftStart = prefs.getString("shift_start_time", null)
                val restoredShiftEnd = prefs.getString("shift_end_time", null)
                val isPollingActive = prefs.getBoolean("is_polling_active", false)
                
                Log.d(TAG, "Restored from SharedPreferences - Base URL: $restoredBaseUrl, Interval: $restoredInterval, Shift: $restoredShiftStart to $restoredShiftEnd, IsPollingActive: $isPollingActive")
                
                // Both conditions are required. For example, a stored URL with is_polling_active
                // false, left after an explicit stop or shift end, falls through to the in-memory
                // check.
                if (restoredBaseUrl.isNotEmpty() && isPollingActive) {
                    // Restore configuration from SharedPreferences
                    baseUrl = restoredBaseUrl
                    pollIntervalMs = restoredInterval
                    shiftStartTime = restoredShiftStart
                    shiftEndTime = restoredShiftEnd
                    // Try to get fresh auth token from SharedPreferences
                    authToken = readAuthToken()
                    
                    Log.i(TAG, "Resuming polling with restored config from SharedPreferences")
                    Log.d(TAG, "Restored Config - Base URL: $baseUrl")
                    Log.d(TAG, "Restored Config - Interval: ${pollIntervalMs}ms")
                    Log.d(TAG, "Restored Config - Shift: $shiftStartTime to $shiftEndTime")
                    Log.d(TAG, "Restored Config - Auth Token available: ${authToken.isNotEmpty()}")
                    
                    // Check if we're within shift time before resuming
                    val withinShift = isWithinShift()
                    Log.d(TAG, "Within shift time: $withinShift")
                    
                    // The in-shift case resumes polling; otherwise the config is cleared so
                    // onCreate and onTaskRemoved of later instances also stay idle.
                    if (withinShift && authToken.isNotEmpty()) {
                        updateForegroundNotification()
                        startPolling()
                    } else {
                        // Outside shift time or no token, stop service
                        Log.w(TAG, "Outside shift time or no token after restart, stopping service")
                        clearPersistedConfig()
                        stopSelf()
                    }
                } else if (baseUrl.isNotEmpty() && authToken.isNotEmpty()) {
                    // Fallback: use in-memory values if SharedPreferences didn't have them
                    Log.i(TAG, "Resuming polling with existing in-memory config")
                    updateForegroundNotification()
                    startPolling()
                } else {
                    // No config available, stop service
                    Log.w(TAG, "No config available for restart, stopping service")
                    // Clearing here keeps later restarts from trying again with the same config.
                    clearPersistedConfig()
                    stopSelf()
                }
            }
        }
        // START_STICKY asks the system to recreate the service after process death and then call
        // this method with a null intent, handled by the null branch.
        return START_STICKY
    }

    /**
     * Called when the app's task is removed from recents. The service re-sends itself a start
     * built from stored config. An intent with a null action also matches the null branch of
     * onStartCommand, because the when tests intent?.action.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        Log.i(TAG, "Task removed - explicitly restarting service to ensure continuity")
        val restartService = Intent(applicationContext, AutoBookingPollingService::class.java)
        val prefs = getSharedPreferences("auto_booking_assignment", MODE_PRIVATE)
        val restoredBaseUrl = prefs.getString("base_url", "") ?: ""
        val isPollingActive = prefs.getBoolean("is_polling_active", false)
        
        // Same test as the restart branch: only an active, stored config is turned into an
        // explicit START.
        if (restoredBaseUrl.isNotEmpty() && isPollingActive) {
            // The empty auth_token extra overwrites authToken in the ACTION_START branch. This is
            // harmless because fetchPendingBookingsSync replaces it with the stored token on each
            // poll.
            restartService.action = ACTION_START
            restartService.putExtra("base_url", restoredBaseUrl)
            restartService.putExtra("interval_ms", prefs.getLong("interval_ms", 7000))
            restartService.putExtra("shift_start_time", prefs.getString("shift_start_time", null))
            restartService.putExtra("shift_end_time", prefs.getString("shift_end_time", null))
            // Auth token is re-read from SharedPreferences on each poll
            restartService.putExtra("auth_token", "") 
        } else {
            restartService.action = null
        }
        
        try {
            // From API 26, starting a service from the background with startService can throw
            // IllegalStateException, so startForegroundService is used. The catch only logs a
            // failure.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(restartService)
            } else {
                startService(restartService)
            }
            Log.i(TAG, "Service explicitly restarted after task removal")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to restart service after task removal: ${e.message}", e)
        }
    }

    /**
     * Creates a new PARTIAL_WAKE_LOCK on each call and overwrites the field. Callers other than
     * onCreate check isHeld first. Without a timeout, the CPU stays awake until releaseWakeLock.
     */
    private fun acquireWakeLock() {
        try {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            wakeLock = pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "AutoBookingPollingService::WakeLock"
            ).apply {
                // Keep wake lock forever while service runs
                setReferenceCounted(false)
                // Acquire without timeout
                acquire()
            }
            Log.d(TAG, "Wake lock acquired")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to acquire wake lock: ${e.message}", e)
        }
    }

    /**
     * Only the lock currently held in the field is released. Any earlier object that was
     * overwritten is not touched here.
     */
    private fun releaseWakeLock() {
        try {
            if (wakeLock?.isHeld == true) {
                wakeLock?.release()
                Log.d(TAG, "Wake lock released")
            }
            wakeLock = null
        } catch (e: Exception) {
            Log.e(TAG, "Failed to release wake lock: ${e.message}", e)
        }
    }

    /**
     * The token is never written here. A null shift value writes nothing, so whatever key is
     * already stored for it stays in place.
     */
    private fun persistConfig() {
        try {
            val prefs = getSharedPreferences("auto_booking_assignment", MODE_PRIVATE)
            val edit = prefs.edit()
            edit.putString("base_url", baseUrl)
            edit.putLong("interval_ms", pollIntervalMs)
            shiftStartTime?.let { edit.putString("shift_start_time", it) }
            shiftEndTime?.let { edit.putString("shift_end_time", it) }
            edit.putBoolean("is_polling_active", true)
            edit.apply()
            Log.d(TAG, "Config persisted to SharedPreferences")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to persist config: ${e.message}", e)
        }
    }

    /**
     * Only the config and flag are cleared. The current booking and the last processed IDs have
     * their own clear methods and survive a stop.
     */
    private fun clearPersistedConfig() {
        try {
            val prefs = getSharedPreferences("auto_booking_assignment", MODE_PRIVATE)
            val edit = prefs.edit()
            edit.remove("base_url")
            edit.remove("interval_ms")
            edit.remove("shift_start_time")
            edit.remove("shift_end_time")
            edit.putBoolean("is_polling_active", false)
            edit.apply()
            Log.d(TAG, "Persisted config cleared")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to clear persisted config: ${e.message}", e)
        }
    }

    // Resume polling on service creation if a persisted config is marked active
    private fun restorePollingIfActive() {
        // Unlike the null-intent branch, this neither clears config nor stops the service when out
        // of shift or without a token. It only logs and leaves the service idle in the foreground.
        try {
            val prefs = getSharedPreferences("auto_booking_assignment", MODE_PRIVATE)
            val savedBaseUrl = prefs.getString("base_url", "") ?: ""
            val isPollingActive = prefs.getBoolean("is_polling_active", false)
            
            if (savedBaseUrl.isNotEmpty() && isPollingActive) {
                Log.i(TAG, "onCreate: Found active polling config, restoring...")
                baseUrl = savedBaseUrl
                pollIntervalMs = prefs.getLong("interval_ms", 7000)
                shiftStartTime = prefs.getString("shift_start_time", null)
                shiftEndTime = prefs.getString("shift_end_time", null)
                authToken = readAuthToken()
                
                val withinShift = isWithinShift()
                Log.d(TAG, "onCreate: Within shift time: $withinShift")
                
                if (withinShift && authToken.isNotEmpty()) {
                    Log.i(TAG, "onCreate: Starting polling immediately")
                    updateForegroundNotification()
                    startPolling()
                } else {
                    Log.w(TAG, "onCreate: Cannot start - outside shift or no token")
                }
            } else {
                Log.d(TAG, "onCreate: No active polling config found")
            }
        } catch (e: Exception) {
            Log.e(TAG, "onCreate: Failed to restore polling: ${e.message}", e)
        }
    }

    /**
     * Posting with NOTIF_ID replaces the foreground notification's text in place.
     */
    private fun updateForegroundNotification() {
        try {
            val notification = buildNotification("Looking for new bookings...")
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.notify(NOTIF_ID, notification)
            Log.i(TAG, "Foreground notification updated")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to update foreground notification: ${e.message}", e)
        }
    }

    /**
     * A channel must exist from API 26 before any notification can be shown. Creating an existing
     * channel again has no effect, so calling this on every onCreate is fine. The foreground and
     * booking notifications share this channel.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Auto Booking Polling",
                NotificationManager.IMPORTANCE_LOW
            )
            channel.description = "Background polling for auto booking assignments"
            channel.setShowBadge(false)
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(channel)
        }
    }

    /**
     * Builds an ongoing, title-less notification. It is used for the foreground notification and
     * for every status text posted under NOTIF_ID.
     */
    private fun buildNotification(text: String): Notification {
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
    }

    private fun startPolling() {
        // Stopping first guarantees at most one loop is referenced. stopRequested is reset only
        // after that, since stopPolling sets it true.
        stopPolling()
        stopRequested = false
        // Marks the stored state active so that onCreate, onTaskRemoved and the null-intent branch
        // know to resume after a restart.
        setPollingActive(true)
        
        // Polling thread runs independently of the main app
        Log.i(TAG, "Starting completely independent service polling")
        Log.d(TAG, "Polling config - Base URL: $baseUrl, Interval: ${pollIntervalMs}, Shift: $shiftStartTime to $shiftEndTime")
        
        // Each pass stops the sound if the app removed the booking, checks the shift, fetches at
        // most one booking synchronously, then sleeps pollIntervalMs. For example, a 7000 ms
        // interval with a 1 s request starts calls about 8 s apart.
        pollingThread = Thread {
            Log.i(TAG, "Service polling thread started - Thread ID: ${Thread.currentThread().id}")
            var iterationCount = 0
            
            try {
                while (!Thread.currentThread().isInterrupted && !stopRequested) {
                    iterationCount++
                    Log.d(TAG, "Polling iteration #$iterationCount")
                    
                    try {
                        // Check if main module cleared the booking (user action on mobile)
                        val prefs = getSharedPreferences("auto_booking_assignment", MODE_PRIVATE)
                        // Both key spellings are checked because saveBookingToPrefs writes the
                        // booking under both names.
                        val hasActiveBooking = prefs.getString("currentBooking", null) != null || 
                                              prefs.getString("current_booking", null) != null
                        
                        // If the app removes the stored booking after an alert, the looping sound
                        // stops here within one interval.
                        if (!hasActiveBooking && mediaPlayer?.isPlaying == true) {
                            Log.d(TAG, "Booking cleared by main module, stopping audio")
                            stopSound()
                        }
                        
                        // Always check shift time before making API calls
                        val withinShift = isWithinShift()
                        Log.d(TAG, "Shift time check - Within shift: $withinShift, Start: $shiftStartTime, End: $shiftEndTime")
                        
                        // The stop checks before the request and before the sleep let a stop end
                        // the loop without waiting for a network call or a full interval.
                        if (Thread.currentThread().isInterrupted || stopRequested) {
                            Log.d(TAG, "Stopping before network call")
                            break
                        }
                        
                        if (withinShift) {
                            Log.d(TAG, "Within shift time, fetching bookings...")
                            // SYNCHRONOUS polling - wait for booking to be processed before sleeping
                            // This prevents rapid-fire multiple bookings
                            fetchPendingBookingsSync()
                        } else {
                            Log.d(TAG, "Outside shift time, skipping fetch")
                            // Outside the shift, the loop ends only after the end time has passed.
                            // Before the start, or with no end set, it keeps sleeping without
                            // making requests.
                            if (isShiftEnded()) {
                                Log.i(TAG, "Shift ended, stopping service")
                                break
                            }
                        }
                        
                        // Skip sleep when stopping
                        if (Thread.currentThread().isInterrupted || stopRequested) {
                            Log.d(TAG, "Stopping before sleep")
                            break
                        }
                        
                        // Wait for next poll interval AFTER processing booking response
                        // This ensures we don't make rapid API calls
                        Log.d(TAG, "Waiting ${pollIntervalMs}ms before next poll...")
                        Thread.sleep(pollIntervalMs)
                    } catch (e: InterruptedException) {
                        Log.i(TAG, "Polling thread interrupted")
                        Thread.currentThread().interrupt()
                        break
                    } catch (e: Exception) {
                        Log.e(TAG, "Polling error: ${e.message}", e)
                        // Continue polling even on error (but use shorter delay to avoid overload)
                        try {
                            Thread.sleep(minOf(pollIntervalMs, 30000)) // Max 30s delay on error
                        } catch (e: InterruptedException) {
                            Log.i(TAG, "Polling thread interrupted during error delay")
                            break
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Service polling thread error: ${e.message}", e)
            } finally {
                Log.i(TAG, "Service polling thread ended - Total iterations: $iterationCount")
                
                // Only restart if not explicitly stopped AND within shift time
                if (!stopRequested && isWithinShift()) {
                    Log.w(TAG, "Polling thread ended unexpectedly, restarting immediately...")
                    // The restart is posted to the main thread because startPolling joins the old
                    // thread, which would be this one if called here. The conditions are checked
                    // again because a stop may arrive before the post runs.
                    Handler(Looper.getMainLooper()).post {
                        if (!stopRequested && isWithinShift()) {
                            Log.i(TAG, "Restarting polling after unexpected thread stop")
                            startPolling()
                        }
                    }
                } else if (stopRequested) {
                    Log.i(TAG, "Polling stopped explicitly")
                } else {
                    Log.i(TAG, "Stopping service - shift ended")
                    setPollingActive(false)
                    stopSelf()
                }
            }
        }
        pollingThread?.start()
        
        Log.i(TAG, "Polling thread start() called - Thread state: ${pollingThread?.state}")
    }

    /**
     * This is called on the main thread, so a polling thread stuck in a network call can block the
     * caller for up to 2000 ms. The reference is dropped whether or not the thread ended.
     */
    private fun stopPolling() {
        Log.i(TAG, "Stopping polling...")
        stopRequested = true
        // Writing false here means only a later startPolling makes the stored state active again.
        setPollingActive(false)
        pollingThread?.interrupt()
        pollingThread?.let { thread ->
            try {
                thread.join(2000) // Wait max 2 seconds
                if (thread.isAlive) {
                    Log.w(TAG, "Polling thread did not finish in time")
                }
            } catch (e: InterruptedException) {
                Log.w(TAG, "Interrupted while waiting for polling thread")
                Thread.currentThread().interrupt()
            }
        }
        pollingThread = null
        Log.i(TAG, "Polling stopped")
    }

    /**
     * The write uses apply, so it is queued to disk asynchronously. Failures are only logged.
     */
    private fun setPollingActive(isActive: Boolean) {
        try {
            val prefs = getSharedPreferences("auto_booking_assignment", MODE_PRIVATE)
            prefs.edit().putBoolean("is_polling_active", isActive).apply()
            Log.d(TAG, "Polling active state set to: $isActive")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to mark polling active state: ${e.message}", e)
        }
    }

    /**
     * Fetch pending bookings - runs on background polling thread
     * This ensures polling continues independently even after main app is closed/killed
     */
    private fun fetchPendingBookingsSync() {
        // Read fresh token from SharedPreferences for each poll
        val freshToken = readAuthToken()
        
        // With an empty token no request is sent, and the loop still sleeps a full interval before
        // trying again.
        Log.d(TAG, "fetchPendingBookingsSync called - Token available: ${freshToken.isNotEmpty()}")
        
        if (freshToken.isEmpty()) {
            Log.e(TAG, "No auth token available - cannot make API call")
            return
        }
        
        // Update token for this call
        if (freshToken != authToken) {
            Log.d(TAG, "Updating auth token")
            authToken = freshToken
        }
        
        Log.d(TAG, "Calling fetchPendingBookingsInternal()")
        // Call internal fetch that processes booking
        fetchPendingBookingsInternal()
    }
    
    /**
     * Synchronously fetch and process booking - blocks until complete
     * This ensures only ONE booking is processed at a time after app kill
     */
    private fun fetchPendingBookingsInternal() {
        // The URL is baseUrl followed directly by the path. The Bearer header uses the token
        // refreshed by fetchPendingBookingsSync.
        val url = "${baseUrl}booking/partner/pending-requests"
        Log.d(TAG, "API Call: GET booking/partner/pending-requests")
        
        val request = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer $authToken")
            .addHeader("Content-Type", "application/json")
            .get()
            .build()

        try {
            // The interrupt checks around the blocking call keep a stop from acting on a response
            // that arrives after stopPolling.
            if (Thread.currentThread().isInterrupted) {
                Log.d(TAG, "Thread interrupted before network call")
                return
            }
            
            // execute blocks the polling thread. An interrupt or timeout during the call can
            // surface as InterruptedIOException, which is caught below.
            val response: Response = httpClient.newCall(request).execute()
            
            if (Thread.currentThread().isInterrupted) {
                Log.d(TAG, "Thread interrupted after network call")
                // The response is closed when dropped here so that its connection is released.
                response.close()
                return
            }
            
            Log.d(TAG, "Response Status: ${response.code}")
            
            if (response.isSuccessful) {
                // string() reads and closes the body. A null body returns without changing stored
                // state.
                val body = response.body?.string() ?: return
                Log.d(TAG, "Response Body: $body")
                
                try {
                    // Response shapes: a missing data key, null or empty data, or data without a
                    // known booking all clear the stored booking. bookingId plus serviceDetails is
                    // the direct format, and instanceDetails.bookingId is the legacy format.
                    val json = JSONObject(body)
                    if (json.has("data")) {
                        val dataObject = json.optJSONObject("data")
                        
                        // optJSONObject gives null when data is JSON null or not an object, so
                        // both {"data":null} and {"data":{}} clear.
                        if (dataObject == null || dataObject.length() == 0) {
                            clearStoredBooking()
                            return
                        }
                        
                        // Handle direct API format
                        if (dataObject.has("bookingId") && dataObject.has("serviceDetails")) {
                            val bookingId = dataObject.getInt("bookingId")
                            // getInt throws when instanceId is missing. That exception reaches the
                            // JSON catch below, so that pass neither stores nor alerts.
                            val instanceId = dataObject.getInt("instanceId")
                            
                            Log.d(TAG, "Direct Booking ID: $bookingId, Instance ID: $instanceId, Last ID: $lastBookingId, Last Instance: $lastInstanceId")
                            
                            // The same pair seen on every poll alerts only once. A new instanceId
                            // with the same bookingId counts as new.
                            if (lastBookingId == bookingId && lastInstanceId == instanceId) return
                            
                            Log.d(TAG, "New direct booking detected!")
                            // The IDs are recorded before parsing, so a booking whose details fail
                            // to parse is still marked processed and will not alert again on later
                            // polls.
                            lastBookingId = bookingId
                            lastInstanceId = instanceId
                            saveLastProcessedBooking(bookingId, instanceId)
                            
                            // Parse and save booking
                            var bookingRequest: BookingRequest? = null
                            try {
                                bookingRequest = parseBookingRequest(dataObject)
                                saveBookingToPrefs(bookingRequest)
                                Log.d(TAG, "Booking saved to SharedPreferences")
                            } catch (e: Exception) {
                                Log.e(TAG, "Failed to parse/save booking: ${e.message}", e)
                            }
                            
                            // The notification is shown before the sound starts; it uses bookingId
                            // as its own notification ID.
                            showBookingNotification(bookingId, instanceId)
                            
                            // Play appropriate sound based on booking type
                            if (bookingRequest?.type == "EXTENDED") {
                                Log.d(TAG, "Extended booking detected, playing extension sound")
                                playExtensionAlert()
                            } else {
                                playBookingAlert()
                            }
                            
                            // Changes the ongoing foreground text under NOTIF_ID. It stays until
                            // the next updateForegroundNotification call.
                            val notification = buildNotification("New booking received!")
                            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIF_ID, notification)
                            return
                        }
                        
                        // Handle legacy format (instanceDetails)
                        if (dataObject.has("instanceDetails")) {
                            // getJSONObject throws if instanceDetails is not an object; the catch
                            // below then logs and skips the pass.
                            val instance = dataObject.getJSONObject("instanceDetails")
                            if (instance.has("bookingId")) {
                                val bookingId = instance.getInt("bookingId")
                                val instanceId = instance.getInt("instanceId")
                                
                                Log.d(TAG, "Booking ID: $bookingId, Instance ID: $instanceId, Last ID: $lastBookingId, Last Instance: $lastInstanceId")
                                
                                if (lastBookingId == bookingId && lastInstanceId == instanceId) return
                                
                                Log.d(TAG, "New booking detected!")
                                lastBookingId = bookingId
                                lastInstanceId = instanceId
                                saveLastProcessedBooking(bookingId, instanceId)
                                
                                // Parse booking type from dataObject
                                val bookingType = try {
                                    val bookingReq = parseBookingRequest(dataObject)
                                    Log.d(TAG, "Parsed booking type: ${bookingReq.type}")
                                    bookingReq.type
                                } catch (e: Exception) {
                                    // Fallback: check raw dataObject for type field
                                    val rawType = dataObject.optString("type", null)
                                    Log.d(TAG, "Using raw booking type from dataObject: $rawType")
                                    rawType
                                }
                                
                                // Legacy format is not saved to SharedPreferences here
                                
                                showBookingNotification(bookingId, instanceId)
                                
                                // Play appropriate sound based on booking type
                                if (bookingType == "EXTENDED") {
                                    Log.d(TAG, "Extended booking detected, playing extension sound")
                                    playExtensionAlert()
                                } else {
                                    playBookingAlert()
                                }
                                
                                val notification = buildNotification("New booking received!")
                                (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIF_ID, notification)
                                return
                            } else {
                                // instanceDetails without a bookingId is treated the same as no
                                // pending booking.
                                clearStoredBooking()
                            }
                        } else {
                            clearStoredBooking()
                        }
                    } else {
                        clearStoredBooking()
                    }
                } catch (e: Exception) {
                    // A parse error leaves the stored booking and the ID pair unchanged until a
                    // later poll.
                    Log.e(TAG, "JSON parsing error: ${e.message}", e)
                }
            } else {
                // A non-2xx code, such as 401, changes no state, and the loop retries after its
                // normal interval.
                Log.e(TAG, "API call failed: ${response.code}")
                response.close()
            }
        } catch (e: InterruptedIOException) {
            Log.i(TAG, "Network call interrupted: ${e.message}")
        } catch (e: IOException) {
            Log.e(TAG, "Network error: ${e.message}", e)
        }
    }

    /**
     * Required keys use get* and throw JSONException when missing. Only unit (default "Service"),
     * image (default "") and type (default null) are optional. An empty items array gives an empty
     * list.
     */
    private fun parseBookingRequest(dataObject: JSONObject): BookingRequest {
        Log.d(TAG, "Parsing direct API format...")
        
        val serviceDetailsJson = dataObject.getJSONObject("serviceDetails")
        val locationJson = serviceDetailsJson.getJSONObject("location")
        val itemsJson = serviceDetailsJson.getJSONArray("items")

        val items = mutableListOf<ServiceItem>()
        for (j in 0 until itemsJson.length()) {
            val itemJson = itemsJson.getJSONObject(j)
            val serviceItem = ServiceItem(
                name = itemJson.getString("name"),
                quantity = itemJson.getInt("quantity"),
                unit = itemJson.optString("unit", "Service"),
                image = itemJson.optString("image", "")
            )
            items.add(serviceItem)
            Log.d(TAG, "Parsed service: ${serviceItem.name} (${serviceItem.quantity} ${serviceItem.unit})")
        }

        val serviceDetails = ServiceDetails(
            items = items,
            address = serviceDetailsJson.getString("address"),
            location = Location(
                lat = locationJson.getDouble("lat"),
                lng = locationJson.getDouble("lng")
            ),
            name = serviceDetailsJson.getString("name")
        )

        // bookingId and instanceId are read again here, so a caller that already checked them gets
        // the same values.
        val request = BookingRequest(
            bookingId = dataObject.getInt("bookingId"),
            instanceId = dataObject.getInt("instanceId"),
            acceptanceTimeMs = dataObject.getInt("acceptanceTimeMs"),
            showRejectOption = dataObject.getBoolean("showRejectOption"),
            serviceDetails = serviceDetails,
            type = dataObject.optString("type", null)
        )

        Log.d(TAG, "Parsed booking: ID=${request.bookingId}, Instance=${request.instanceId}, Type=${request.type}")
        return request
    }

    /**
     * Save booking to SharedPreferences so main module can read it when app opens
     * This ensures booking is visible even if app was killed/closed
     */
    private fun saveBookingToPrefs(booking: BookingRequest) {
        try {
            // The JSON is rebuilt from the parsed object rather than stored raw, so only fields
            // parseBookingRequest keeps reach the app. Key names and nesting match the direct API
            // format.
            val json = JSONObject().apply {
                put("bookingId", booking.bookingId)
                put("instanceId", booking.instanceId)
                put("acceptanceTimeMs", booking.acceptanceTimeMs)
                put("showRejectOption", booking.showRejectOption)
                // Include booking type if available
                booking.type?.let { put("type", it) }

                val serviceDetailsJson = JSONObject().apply {
                    put("address", booking.serviceDetails.address)
                    put("name", booking.serviceDetails.name)
                    // location as nested object
                    put("location", JSONObject().apply {
                        put("lat", booking.serviceDetails.location.lat)
                        put("lng", booking.serviceDetails.location.lng)
                    })
                    // items as array
                    val itemsArray = JSONArray()
                    booking.serviceDetails.items.forEach { item ->
                        itemsArray.put(JSONObject().apply {
                            put("name", item.name)
                            put("quantity", item.quantity)
                            put("unit", item.unit)
                            put("image", item.image)
                        })
                    }
                    put("items", itemsArray)
                }
                put("serviceDetails", serviceDetailsJson)
            }
            
            val prefs = getSharedPreferences("auto_booking_assignment", MODE_PRIVATE)
            // Both key styles get the same JSON plus an epoch-millisecond time. The polling loop
            // and clearStoredBooking read or remove both styles.
            prefs.edit()
                // Store under both key styles
                .putString("currentBooking", json.toString())
                .putLong("bookingTimestamp", System.currentTimeMillis())
                .putString("current_booking", json.toString())
                .putLong("booking_saved_at", System.currentTimeMillis())
                .apply()
                
            Log.d(TAG, "Booking saved to SharedPreferences")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save booking: ${e.message}", e)
        }
    }

    /**
     * The pattern has no zone, so strings are read as device-local time. Because
     * DateFormat.parse(String) ignores text after the match, a suffix such as "Z" is dropped
     * silently. Both bounds are exclusive: after(start) and before(end).
     */
    private fun isWithinShift(): Boolean {
        if (shiftStartTime == null || shiftEndTime == null) {
            Log.d(TAG, "No shift time specified, skipping poll")
            return false
        }
        
        return try {
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
            val now = Date()
            val startDate = format.parse(shiftStartTime!!)
            val endDate = format.parse(shiftEndTime!!)
            
            now.after(startDate) && now.before(endDate)
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing shift times: ${e.message}")
            // A parse error counts as in shift, so polling continues. isShiftEnded returns false
            // on the same input, so the loop does not end by itself in that case.
            true // If error, assume we're on shift
        }
    }

    /**
     * Only the end bound is used. A null end, or one that fails to parse, returns false and keeps
     * the loop alive outside the shift.
     */
    private fun isShiftEnded(): Boolean {
        if (shiftEndTime == null) return false
        
        return try {
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
            val now = Date()
            val endDate = format.parse(shiftEndTime!!)
            
            now.after(endDate)
        } catch (e: Exception) {
            false
        }
    }

    @Synchronized
    private fun playBookingAlert() {
        try {
            val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 500, 250, 500, 250, 500), -1))
            } else {
                vibrator.vibrate(longArrayOf(0, 500, 250, 500, 250, 500), -1)
            }
            try {
                // The previous player is released before a new one is created, so a second booking
                // replaces the first sound instead of overlapping it.
                mediaPlayer?.release()
                // openFd works only for assets stored uncompressed in the APK. If it throws, the
                // inner catch logs the error and only the vibration happens.
                val afd = assets.openFd("auto_assignment.mp3")
                mediaPlayer = MediaPlayer().apply {
                    setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                    // The player keeps its own copy of the descriptor.
                    afd.close()
                    // Looping continues until stopSound runs, whether from the broadcast, an empty
                    // poll or the app removing the booking.
                    isLooping = true // Loop until acknowledged
                    setAudioAttributes(
                        AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                            .build()
                    )
                    setVolume(1.0f, 1.0f)
                    // Playback starts in the prepared callback, and analytics reads lastBookingId
                    // and lastInstanceId when the callback fires, not when the alert was
                    // requested.
                    setOnPreparedListener { 
                        start()
                        Log.d(TAG, "Auto assignment sound started (looping) - App may be in background")
                        sendSoundPlayedAnalytics(lastBookingId, lastInstanceId, "background_service")
                    }
                    // Returning true marks the error as handled, so MediaPlayer does not go on to
                    // call a completion listener.
                    setOnErrorListener { mp, what, extra -> 
                        Log.e(TAG, "MediaPlayer error: $what, $extra")
                        true
                    }
                    // Preparation starts once the listeners are set, so one that finishes at once
                    // still reaches them.
                    prepareAsync()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to play auto_assignment.mp3: ${e.message}")
            }
            Log.d(TAG, "Booking sound and vibration triggered")
        } catch (e: Exception) {
            Log.e(TAG, "Error with sound/vibration: ${e.message}", e)
        }
    }

    /**
     * Same steps as playBookingAlert, with a different asset and analytics source string.
     */
    @Synchronized
    private fun playExtensionAlert() {
        try {
            val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 500, 250, 500, 250, 500), -1))
            } else {
                vibrator.vibrate(longArrayOf(0, 500, 250, 500, 250, 500), -1)
            }
            try {
                mediaPlayer?.release()
                val afd = assets.openFd("extension-booking.mp3")
                mediaPlayer = MediaPlayer().apply {
                    setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                    // The player keeps its own copy of the descriptor.
                    afd.close()
                    isLooping = true // Loop until acknowledged
                    setAudioAttributes(
                        AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                            .build()
                    )
                    setVolume(1.0f, 1.0f)
                    setOnPreparedListener { 
                        start()
                        Log.d(TAG, "Extension booking sound started (looping) - App may be in background")
                        sendSoundPlayedAnalytics(lastBookingId, lastInstanceId, "background_service_extension")
                    }
                    setOnErrorListener { mp, what, extra -> 
                        Log.e(TAG, "MediaPlayer error: $what, $extra")
                        true
                    }
                    prepareAsync()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to play extension-booking.mp3: ${e.message}")
            }
            Log.d(TAG, "Extension booking sound and vibration triggered")
        } catch (e: Exception) {
            Log.e(TAG, "Error with extension sound/vibration: ${e.message}", e)
        }
    }

    /**
     * Read fresh auth token from SharedPreferences
     * Read on every poll to get the latest token
     */
    private fun readAuthToken(): String {
        // Reads a different preferences file from the service's own config. Any failure returns
        // "", which makes fetchPendingBookingsSync skip the request.
        return try {
            // Token is stored as "jwt_token" under "react-native" SharedPreferences
            val prefs = getSharedPreferences("react-native", MODE_PRIVATE)
            val token = prefs.getString("jwt_token", "") ?: ""
            
            if (token.isNotEmpty()) {
                Log.d(TAG, "Fresh token retrieved from SharedPreferences")
            } else {
                Log.w(TAG, "No token found in SharedPreferences")
            }
            token
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get auth token: ${e.message}")
            ""
        }
    }

    /**
     * The player is released and nulled even when it is not playing. Later isPlaying checks then
     * see null. This is called from both the main thread and the polling thread, so it and the
     * alert functions that replace the player hold the service's lock.
     */
    @Synchronized
    private fun stopSound() {
        try {
            // A player that is still preparing reports isPlaying false, so it is released without
            // calling stop.
            mediaPlayer?.let {
                if (it.isPlaying) {
                    it.stop()
                    Log.d(TAG, "Auto assignment sound stopped")
                }
                it.release()
                mediaPlayer = null
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping sound: ${e.message}")
        }
    }
    
    /**
     * Runs on every poll that reports nothing pending. It removes both key styles, stops the sound
     * and resets the ID pair, so the same booking and instance pair alerts again if it is offered
     * later.
     */
    private fun clearStoredBooking() {
        Log.d(TAG, "📭 No pending bookings - clearing any existing booking and stopping sound")
        try {
            val prefs = getSharedPreferences("auto_booking_assignment", MODE_PRIVATE)
            
            // Check if there was a booking before clearing
            val hadBooking = (prefs.getString("currentBooking", null) != null) || 
                           (prefs.getString("current_booking", null) != null)
            
            prefs.edit()
                // Clear both cases of keys used by main module
                .remove("currentBooking")
                .remove("bookingTimestamp")
                .remove("current_booking")
                .remove("booking_saved_at")
                .apply()
            
            // Stop audio if playing
            if (mediaPlayer?.isPlaying == true) {
                Log.d(TAG, "Stopping audio - no active booking")
                stopSound()
            }
            
            // Reset last processed booking IDs when booking is cleared
            // This allows polling to pick up the NEXT booking
            clearLastProcessedBooking()
            
            if (hadBooking) {
                Log.d(TAG, "Cleared existing booking due to empty API response")
            } else {
                Log.d(TAG, "No existing booking to clear")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to clear booking: ${e.message}")
        }
    }

    // Clear last processed booking IDs (separate from clearPersistedConfig)
    private fun clearLastProcessedBooking() {
        try {
            val prefs = getSharedPreferences("auto_booking_assignment", MODE_PRIVATE)
            prefs.edit()
                .remove("last_processed_booking_id")
                .remove("last_processed_instance_id")
                .apply()
            
            // Clear in-memory values too
            lastBookingId = -1
            lastInstanceId = -1
            
            Log.d(TAG, "Cleared last processed booking")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to clear last processed booking: ${e.message}")
        }
    }

    // Restore last processed booking IDs from SharedPreferences
    // This survives process death and prevents re-processing the same booking
    private fun restoreLastProcessedBooking() {
        try {
            val prefs = getSharedPreferences("auto_booking_assignment", MODE_PRIVATE)
            // Missing keys give -1, the same "none" value used in memory.
            lastBookingId = prefs.getInt("last_processed_booking_id", -1)
            lastInstanceId = prefs.getInt("last_processed_instance_id", -1)
            Log.d(TAG, "Restored last processed booking: bookingId=$lastBookingId, instanceId=$lastInstanceId")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to restore last processed booking: ${e.message}")
        }
    }

    // Save last processed booking IDs to SharedPreferences
    private fun saveLastProcessedBooking(bookingId: Int, instanceId: Int) {
        // The in-memory pair is set by the caller before this, so deduplication works immediately
        // even though apply writes to disk later.
        try {
            val prefs = getSharedPreferences("auto_booking_assignment", MODE_PRIVATE)
            prefs.edit()
                .putInt("last_processed_booking_id", bookingId)
                .putInt("last_processed_instance_id", instanceId)
                .apply()
            Log.d(TAG, "Saved last processed booking: bookingId=$bookingId, instanceId=$instanceId")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save last processed booking: ${e.message}")
        }
    }

    /**
     * Called from the MediaPlayer prepared callback. The timestamp is taken now, and the sending
     * runs on a new thread so no network work happens on the callback thread.
     */
    private fun sendSoundPlayedAnalytics(bookingId: Int, instanceId: Int, source: String) {
        try {
            val timestamp = System.currentTimeMillis()
            
            Thread {
                try {
                    sendAnalyticsEvent(bookingId, instanceId, source, timestamp)
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to send analytics event: ${e.message}", e)
                }
            }.start()
            
            Log.d(TAG, "Triggered analytics event: bookingId=$bookingId, instanceId=$instanceId, source=$source")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save sound played event: ${e.message}", e)
        }
    }
    
    /**
     * CleverTap and Mixpanel are each wrapped in their own try, so a failure in one does not stop
     * the other or the final log line.
     */
    private fun sendAnalyticsEvent(bookingId: Int, instanceId: Int, source: String, timestamp: Long) {
        try {
            val analyticsData = HashMap<String, Any>().apply {
                put("instanceId", instanceId)
                put("source", source)
                // The time zone is set to UTC so that the literal 'Z' in the pattern matches the
                // formatted time, with milliseconds included.
                put("timestamp", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(timestamp)))
                put("platform", "android")
                put("app_state", "background_or_killed")
            }
            
            try {
                val clevertap = CleverTapAPI.getDefaultInstance(applicationContext)
                // getDefaultInstance can return null when CleverTap is not configured; in that
                // case the event is only logged.
                if (clevertap != null) {
                    clevertap.pushEvent("auto_booking_notification_sound_played", analyticsData)
                    Log.d(TAG, "CleverTap event sent: instanceId=$instanceId, source=$source")
                } else {
                    Log.w(TAG, "CleverTap instance not available")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to send CleverTap event: ${e.message}", e)
            }
            
            try {
                sendMixpanelEvent(instanceId, source, timestamp, analyticsData)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to send Mixpanel event: ${e.message}", e)
            }
            
            val eventLog = "Event: auto_booking_notification_sound_played | Data: $analyticsData"
            Log.i("ANALYTICS_EVENT", eventLog)
            
        } catch (e: Exception) {
            Log.e(TAG, "Exception sending analytics event: ${e.message}", e)
        }
    }
    
    /**
     * Uses mixpanel_token from the "react-native" preferences. When it is absent or empty, one of
     * two built-in tokens is chosen by whether baseUrl contains "devapi".
     */
    private fun sendMixpanelEvent(instanceId: Int, source: String, timestamp: Long, eventData: HashMap<String, Any>) {
        try {
            val prefs = getSharedPreferences("react-native", MODE_PRIVATE)
            val mixpanelToken = prefs.getString("mixpanel_token", null)
            
            if (mixpanelToken.isNullOrEmpty()) {
                Log.w(TAG, "Mixpanel token not available, trying default")
                val defaultToken = if (baseUrl.contains("devapi")) "YOUR_DEV_MIXPANEL_TOKEN" else "YOUR_PROD_MIXPANEL_TOKEN"
                sendMixpanelEventAsync(defaultToken, instanceId, source, timestamp, eventData)
            } else {
                sendMixpanelEventAsync(mixpanelToken, instanceId, source, timestamp, eventData)
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "Error sending to Mixpanel: ${e.message}", e)
        }
    }
    
    /**
     * Builds a /track payload with the event name and properties, including distinct_id (user_id,
     * or "unknown") and the token. It is serialized to JSON, Base64-encoded without line breaks
     * and sent as the data query parameter of a GET on a new thread.
     */
    private fun sendMixpanelEventAsync(token: String, instanceId: Int, source: String, timestamp: Long, eventData: HashMap<String, Any>) {
        Thread {
            try {
                val prefs = getSharedPreferences("react-native", MODE_PRIVATE)
                val userId = prefs.getString("user_id", null)
                
                val properties = JSONObject().apply {
                    put("instanceId", instanceId)
                    put("source", source)
                    put("timestamp", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(timestamp)))
                    put("platform", "android")
                    put("app_state", "background_or_killed")
                    put("distinct_id", userId ?: "unknown")
                    put("token", token)
                }
                
                val eventData = JSONObject().apply {
                    put("event", "auto_booking_notification_sound_played")
                    put("properties", properties)
                }
                
                val jsonString = eventData.toString()
                val base64Data = Base64.encodeToString(jsonString.toByteArray(), Base64.NO_WRAP)
                
                val url = "https://api.mixpanel.com/track?data=$base64Data"
                
                val request = Request.Builder()
                    .url(url)
                    .get()
                    .build()
                
                val response = httpClient.newCall(request).execute()
                
                if (response.isSuccessful) {
                    val responseBody = response.body?.string() ?: ""
                    // Mixpanel's track endpoint replies "1" on success. Any other body is logged
                    // as a warning.
                    if (responseBody == "1") {
                        Log.d(TAG, "Mixpanel event sent successfully: instanceId=$instanceId, source=$source")
                    } else {
                        Log.w(TAG, "Mixpanel response: $responseBody")
                    }
                } else {
                    Log.e(TAG, "Mixpanel event failed: ${response.code} - ${response.message}")
                }
                
                // The response is closed only on the normal path; an exception thrown before this
                // point skips it.
                response.close()
                
            } catch (e: Exception) {
                Log.e(TAG, "Exception sending Mixpanel event: ${e.message}", e)
            }
        }.start()
    }

    /**
     * Tapping opens the app's launch activity. Request code 0 with FLAG_UPDATE_CURRENT means every
     * booking reuses one PendingIntent. FLAG_IMMUTABLE is required when targeting API 31 and
     * above.
     */
    private fun showBookingNotification(bookingId: Int, instanceId: Int) {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        
        val intent = packageManager.getLaunchIntentForPackage(packageName)
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("🚨 New Booking Assignment!")
            .setContentText("Tap to accept or reject")
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setVibrate(longArrayOf(0, 500, 250, 500))
            .setDefaults(NotificationCompat.DEFAULT_SOUND)
            .build()
        
        // bookingId is the notification ID, so each booking gets its own entry. A bookingId equal
        // to 1001 would replace the foreground notification instead.
        nm.notify(bookingId, notification)
        Log.d(TAG, "Booking notification shown")
    }

    /**
     * ACTION_START and ACTION_STOP are public so that callers can build start and stop intents.
     * NOTIF_ID is shared by the foreground notification and every status update.
     */
    companion object {
        private const val TAG = "AutoBookingPollingService"
        private const val CHANNEL_ID = "auto_booking_polling"
        private const val NOTIF_ID = 1001
        const val ACTION_START = "START_POLLING"
        const val ACTION_STOP = "STOP_POLLING"
    }
}
