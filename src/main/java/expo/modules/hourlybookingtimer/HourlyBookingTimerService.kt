package expo.modules.hourlybookingtimer

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat

import org.json.JSONArray
import org.json.JSONObject

/**
 * Foreground service that counts one booking down from a wall-clock start time. It broadcasts
 * HOURLY_TIMER_TICK every second, keeps its state in SharedPreferences so it can resume after the
 * process is killed, and then runs any queued extensions one after another.
 */
class HourlyBookingTimerService : Service() {

    // Binding is not supported
    override fun onBind(intent: Intent?): IBinder? = null

    // Handler and ticking logic
    private var tickHandler: Handler? = null
    private var handlerThread: HandlerThread? = null

    // Wake lock and playback resources
    private var wakeLock: PowerManager.WakeLock? = null
    private var alarmPlayer: MediaPlayer? = null
    private var warningPlayer: MediaPlayer? = null
    private var stopSoundReceiver: BroadcastReceiver? = null

    // State holders
    private var totalDurationSeconds: Long = 0L
    private var remainingSeconds: Long = 0L
    private var timerStartMillis: Long = 0L // Absolute timestamp when timer started
    private var durationAtStart: Long = 0L // Duration at the start of current timer (in seconds)

    // Combined/Total timer fields
    private var combinedTotalSeconds: Long = 0L // Total combined duration (base + all extensions)
    private var combinedRemainingSeconds: Long = 0L // Remaining time considering all extensions
    private var combinedDurationAtStart: Long = 0L // Combined duration at start of current timer
    private var nudgeSeconds: Long = 0L // 10% of current timer total
    private var warningThresholdSeconds: Long = 0L // 15% of combined total (for warning at 15% remaining)
    private var warningPlayed: Boolean = false // Track if warning sound has been played

    // Booking identifiers
    private var bookingId: String = ""
    private var serviceName: String = ""

    // Extension details for timer completion flow
    data class ExtensionDetail(
        val bookingId: Int,
        val bookingType: String,
        val estimatedTimeInMinutes: Int,
        val instanceId: Long,
        val status: String,
        val subStatus: String,
        val totalPrice: Double,
        val totalAfterDiscount: Double,
        val discount: Double,
        val gst: Double
    )

    /**
     * Queued extensions, run in order. extensionIndex points at the one currently counting down.
     */
    private var extensions: List<ExtensionDetail> = emptyList()
    private var extensionIndex: Int = -1 // -1 means initial timer, 0+ means extension index

    // Tick runnable - runs one tick, which schedules the next one
    private val tickRunnable = object : Runnable {
        override fun run() {
            onTick()
        }
    }

    companion object {
        // The running instance, set in onCreate and cleared in onDestroy.
        @Volatile
        private var instance: HourlyBookingTimerService? = null

        /**
         * True from a START_TIMER until the timer and all its extensions have completed or been
         * stopped: every such end goes through resetTimerState, which zeroes the start time.
         */
        val isTimerRunning: Boolean
            get() = (instance?.timerStartMillis ?: 0L) > 0L
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        Log.i("HourlyBookingTimer", "Service created")
        createTimerChannel()

        // Initialize handler thread for ticking
        handlerThread = HandlerThread("HourlyBookingTimerThread").apply {
            start()
        }
        // Falls back to the main looper only if the thread has no looper.
        val looper: Looper = handlerThread?.looper ?: Looper.getMainLooper()
        tickHandler = Handler(looper)

        // Initialize WakeLock to keep CPU running
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "HourlyBookingTimer::WakeLock"
        ).apply {
            // Not reference-counted, so a single release frees the lock however often acquire ran.
            setReferenceCounted(false)
        }

        // Register receiver to stop sound
        stopSoundReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent?.action == "STOP_HOURLY_TIMER_SOUND") {
                    Log.d("HourlyBookingTimer", "Received stop sound broadcast")
                    stopAlarmSounds()
                }
            }
        }
        val filter = IntentFilter("STOP_HOURLY_TIMER_SOUND")
        // On Android 13 and above the flagged overload is used. RECEIVER_NOT_EXPORTED limits
        // delivery to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(stopSoundReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(stopSoundReceiver, filter)
        }

        // Start in foreground immediately in onCreate
        try {
            val initialNotification = buildTimerNotification("Initializing timer...")
            // The service must enter the foreground soon after startForegroundService, so this
            // happens in onCreate before any command arrives. Id 2001 is shared by every later
            // notify, so each update replaces this notification.
            startForeground(2001, initialNotification)
            Log.i("HourlyBookingTimer", "Foreground service started")
        } catch (e: Exception) {
            Log.e("HourlyBookingTimer", "Failed to start foreground: ${e.message}", e)
        }
    }

    // Commands, the stop-sound receiver and destroy run on the main thread and ticks on the handler
    // thread; the service's lock keeps them from changing the timer state at the same time.
    @Synchronized
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i("HourlyBookingTimer", "Service command received: ${intent?.action}")
        
        // Handle null intent or action (service restarted by Android)
        if (intent == null || intent.action == null) {
            Log.i("HourlyBookingTimer", "Service restarted by Android (null intent) - attempting to restore timer state")
            
            // Try to restore timer state from SharedPreferences
            val sharedPrefs = getSharedPreferences("HourlyBookingTimerPrefs", Context.MODE_PRIVATE)
            val savedBookingId = sharedPrefs.getString("active_booking_id", null)
            
            if (savedBookingId != null && savedBookingId.isNotEmpty()) {
                Log.d("HourlyBookingTimer", "Found saved booking ID: $savedBookingId, attempting to restore")
                bookingId = savedBookingId
                
                // Try to restore timer state
                val totalDuration = sharedPrefs.getLong("total_duration_at_start_${bookingId}", 0L)
                // The persisted duration is in seconds. Example: 5400 gives 90 minutes. If nothing
                // is stored, 60 minutes is used.
                val durationMinutes = if (totalDuration > 0) (totalDuration / 60).toInt() else 60
                
                // Queued extensions come back from the saved timer state; none if none were saved
                extensions = parseExtensionDetails(sharedPrefs.getString("extension_details_$bookingId", null) ?: "[]")
                
                // On success, remainingSeconds is non-zero, so the restart branch keeps the saved
                // start, in the extension phase too.
                if (restoreTimerState(bookingId, durationMinutes) && remainingSeconds > 0) {
                    Log.i("HourlyBookingTimer", "Timer state restored successfully - Remaining: ${remainingSeconds}s")
                    // The service name is not persisted, so a restored timer always shows this
                    // default.
                    serviceName = "Hourly Cleaning" // Default service name
                    startTimerCountdown(durationMinutes)
                    
                    // Build and start foreground notification immediately
                    try {
                        val notification = buildTimerNotification("Timer running...")
                        startForeground(2001, notification)
                        Log.i("HourlyBookingTimer", "Foreground service restarted with restored timer state")
                        return START_STICKY
                    } catch (e: Exception) {
                        Log.e("HourlyBookingTimer", "Failed to start foreground after restore: ${e.message}", e)
                        return START_STICKY
                    }
                } else {
                    Log.w("HourlyBookingTimer", "Could not restore timer state or timer already completed")
                    // Clear saved state if restore failed or timer completed
                    clearSavedTimerState(bookingId)
                    // stopSelf ends this instance. The return value only governs later restarts.
                    stopSelf()
                    return START_STICKY
                }
            } else {
                Log.w("HourlyBookingTimer", "No saved booking ID found - service restart without active timer")
                stopSelf()
                return START_STICKY
            }
        }
        
        when (intent.action) {
            "START_TIMER" -> {
                bookingId = intent.getStringExtra("booking_id") ?: ""
                val durationMinutes = intent.getIntExtra("duration_minutes", 60)
                serviceName = intent.getStringExtra("service_name") ?: "Hourly Cleaning"

                // Load extension details from JSON
                val extensionDetailsStr = intent.getStringExtra("extension_details")
                extensions = if (!extensionDetailsStr.isNullOrEmpty()) {
                    parseExtensionDetails(extensionDetailsStr)
                } else {
                    emptyList()
                }
                extensionIndex = -1

                Log.d("HourlyBookingTimer", "Starting timer - Booking: $bookingId, Duration: ${durationMinutes} mins, Extensions: ${extensions.size}")

                // Try to restore timer state from SharedPreferences (for restarts after termination)
                val restored = restoreTimerState(bookingId, durationMinutes)
                // After a successful restore, extensionIndex and warningPlayed hold the saved
                // values, and startTimerCountdown continues from the saved start time.
                if (!restored) {
                    extensionIndex = -1
                    // Nothing saved for this booking, so it starts fresh even while another
                    // booking's timer is still counting down.
                    remainingSeconds = 0L
                    // If restored, extensionIndex is already restored from saved state
                }

                // Ensure active booking ID is persisted even after app termination
                saveActiveBookingId(bookingId)

                // The countdown starts before startForeground here. onCreate has already put the
                // service in the foreground with the same notification id.
                startTimerCountdown(durationMinutes)

                // Start foreground immediately
                try {
                    val notification = buildTimerNotification("Timer running...")
                    startForeground(2001, notification)
                    Log.i("HourlyBookingTimer", "Foreground service started in onStartCommand")
                } catch (e: Exception) {
                    Log.e("HourlyBookingTimer", "Failed to start foreground in onStartCommand: ${e.message}", e)
                }
            }
            "STOP_SOUND" -> {
                Log.d("HourlyBookingTimer", "Stopping sound and service")
                // STOP_SOUND ends the timer and the service as well, not just the audio.
                stopAlarmSounds()
                resetTimerState()
                stopSelf()
            }
            "STOP_TIMER" -> {
                Log.d("HourlyBookingTimer", "Stopping timer")
                resetTimerState()
                stopSelf()
            }
            "ADD_EXTENSION" -> {
                val extensionDetailsStr = intent.getStringExtra("extension_details")
                if (extensionDetailsStr != null && extensionDetailsStr.isNotEmpty()) {
                    val newExtensions = parseExtensionDetails(extensionDetailsStr)
                    if (newExtensions.isNotEmpty()) {
                        // Check if extension with same instanceId already exists to avoid duplicates
                        val existingInstanceIds = extensions.map { it.instanceId }.toSet()
                        val filteredNewExtensions = newExtensions.filter { it.instanceId !in existingInstanceIds }
                        
                        if (filteredNewExtensions.isNotEmpty()) {
                            // Calculate additional time from new extensions
                            var additionalTime = 0L
                            for (ext in filteredNewExtensions) {
                                // Multiplying by 60L widens to Long before the product is formed.
                                val extSeconds = ext.estimatedTimeInMinutes * 60L
                                additionalTime += extSeconds
                            }
                            
                            // Add new extensions to the list
                            extensions = extensions + filteredNewExtensions
                            
                            // Check if current timer has already completed
                            if (remainingSeconds == 0L) {
                                // Current timer completed, start next extension immediately
                                if (extensionIndex < extensions.size - 1) {
                                    // No timer is running, so this call's entries are appended and
                                    // the index advances to the next unstarted extension, which
                                    // starts at once. The next startTimerCountdown sees
                                    // remainingSeconds == 0 and takes its fresh branch.
                                    extensionIndex++
                                    val nextExt = extensions[extensionIndex]
                                    
                                    Log.i("HourlyBookingTimer", "Timer completed, starting extension timer immediately. Extension ${extensionIndex + 1}/${extensions.size} - Duration: ${nextExt.estimatedTimeInMinutes} mins")
                                    
                                    // Update service name for EXTENDED type timer
                                    serviceName = if (nextExt.bookingType == "EXTENDED") "Extended Hourly Cleaning" else serviceName
                                    
                                    // Calculate total remaining duration for all remaining extensions (fresh timer)
                                    var totalRemainingSeconds = 0L
                                    // The combined total covers the extension starting now plus
                                    // every one after it. Example: 30 and 15 minutes give 2700 s,
                                    // with a 405 s warning threshold.
                                    for (i in extensionIndex until extensions.size) {
                                        val ext = extensions[i]
                                        totalRemainingSeconds += ext.estimatedTimeInMinutes * 60L
                                    }
                                    
                                    // Recalculate combined totals for the remaining extensions (since current timer completed)
                                    combinedTotalSeconds = totalRemainingSeconds
                                    combinedDurationAtStart = totalRemainingSeconds
                                    combinedRemainingSeconds = totalRemainingSeconds
                                    warningThresholdSeconds = (totalRemainingSeconds * 0.15).toLong() // 15% threshold
                                    
                                    // extensionIndex is at least 0 now, so startTimerCountdown
                                    // skips its combined-total block and keeps the totals set
                                    // here.
                                    warningPlayed = false // Reset warning flag for new service session
                                    
                                    // Start the timer with the new extension duration
                                    startTimerCountdown(nextExt.estimatedTimeInMinutes)
                                } else {
                                    Log.w("HourlyBookingTimer", "Timer completed but all extensions already processed. Current index: $extensionIndex, Total extensions: ${extensions.size}")
                                }
                            } else {
                                // Current timer still running, recalculate combined totals including new extension
                                recalculateTotalsForExtension(additionalTime)
                                Log.d("HourlyBookingTimer", "Extension added to queue. Total extensions: ${extensions.size}, Additional time: ${additionalTime}s")
                            }
                        } else {
                            Log.w("HourlyBookingTimer", "Extension with instanceId ${newExtensions[0].instanceId} already exists in queue. Skipping duplicate.")
                        }
                    }
                }
            }
        }
        return START_STICKY
    }

    @Synchronized
    override fun onDestroy() {
        Log.i("HourlyBookingTimer", "Service destroyed")
        
        // Reset all timer state when service is destroyed
        resetTimerState()
        // The reset above has already deleted the persisted state and released the wake lock, so a
        // later null-intent restart finds no booking to resume.
        stopAlarmSounds()
        
        // Quit handler thread
        handlerThread?.quitSafely()
        // quitSafely lets messages that are already due run before the looper stops.
        handlerThread = null
        tickHandler = null
        
        try {
            // Unregistering a receiver that is not registered throws, so the call is kept inside
            // the try.
            stopSoundReceiver?.let { unregisterReceiver(it) }
        } catch (e: Exception) {
            Log.e("HourlyBookingTimer", "Failed to unregister receiver: ${e.message}", e)
        }
        instance = null
        super.onDestroy()
    }

    private fun startTimerCountdown(durationMinutes: Int) {
        // Acquire WakeLock with no timeout
        try {
            // Acquired with no timeout. It stays held until resetTimerState releases it.
            if (wakeLock != null && !wakeLock!!.isHeld) {
                wakeLock!!.acquire() // No timeout
                Log.d("HourlyBookingTimer", "Wake lock acquired (no timeout)")
            }
        } catch (e: Exception) {
            Log.e("HourlyBookingTimer", "Failed to acquire wake lock: ${e.message}", e)
        }

        // A fresh start is detected only by remainingSeconds being 0. restoreTimerState leaves
        // remainingSeconds above 0, and onTick sets it to the next extension's length before
        // calling here, so both of those paths take the restart branch.
        val isFreshStart = remainingSeconds == 0L

        if (isFreshStart) {
            // Fresh start - set up initial state
            totalDurationSeconds = durationMinutes.toLong() * 60L
            remainingSeconds = totalDurationSeconds
            
            // Store absolute start timestamp for this timer
            timerStartMillis = System.currentTimeMillis()
            durationAtStart = totalDurationSeconds // Duration at start of current timer
        } else {
            // Restart/restore case - calculate elapsed and adjust for foreground restart
            val now = System.currentTimeMillis()
            // Remaining time is recomputed from the stored start time, and the start is then
            // re-derived from it. Example: durationAtStart 3600 and a start 600 s ago give
            // remaining 3000, so the start is written back as now minus 600 000 ms. If elapsed is
            // 0, remaining is left as it was.
            val elapsedSeconds = if (timerStartMillis > 0) (now - timerStartMillis) / 1000L else 0L
            
            if (elapsedSeconds > 0) {
                remainingSeconds = maxOf(0L, durationAtStart - elapsedSeconds)
                Log.d("HourlyBookingTimer", "Restored timer - Elapsed: ${elapsedSeconds}s, Remaining: ${remainingSeconds}s")
            }
            
            // Update timestamp for new start (keep duration at start for current timer)
            timerStartMillis = now - ((durationAtStart - remainingSeconds) * 1000L)
            
            // In the extension phase the current timer's length is the extension's, kept in
            // durationAtStart, not the passed duration; the elapsed time above stays counted.
            if (extensionIndex >= 0) {
                totalDurationSeconds = durationAtStart
            }
        }

        // Calculate nudge threshold (10% of current timer total)
        nudgeSeconds = (totalDurationSeconds * 0.10).toLong()

        // Calculate combined total and warning threshold
        if (extensionIndex == -1) {
            // For initial timer: calculate combined total by adding all extensions
            var totalCalculated = totalDurationSeconds
            // Example: a 60-minute base plus two 30-minute extensions gives 7200 s combined and a
            // 1080 s warning threshold.
            for (ext in extensions) {
                totalCalculated += ext.estimatedTimeInMinutes * 60L
            }
            combinedTotalSeconds = totalCalculated
            combinedRemainingSeconds = totalCalculated // Start with full combined time
            combinedDurationAtStart = totalCalculated // Store combined duration at start
            
            // Calculate 15% threshold for warning sound (at 15% remaining of combined total)
            warningThresholdSeconds = (totalCalculated * 0.15).toLong()
            
            // Only reset warning flag if it's a fresh start (not restarting)
            if (isFreshStart) {
                // On a restart the restored warningPlayed is kept, so the warning does not replay.
                warningPlayed = false
            }
            
            Log.d("HourlyBookingTimer", "Total combined duration: ${totalCalculated}s, Warning threshold (15%): ${warningThresholdSeconds}s")
        }

        // Save timer state to SharedPreferences for persistence
        saveTimerState(bookingId)
        // A completed timer's clearSavedTimerState removed the active booking id, so an extension
        // starting here saves it again for a restart to find.
        saveActiveBookingId(bookingId)

        // Broadcast initial state immediately to update JS layer
        val intent = Intent("HOURLY_TIMER_TICK")
        intent.setPackage(applicationContext.packageName)
        intent.putExtra("bookingId", bookingId)
        intent.putExtra("serviceName", serviceName)
        intent.putExtra("remainingSeconds", remainingSeconds)
        intent.putExtra("isExtensionPhase", extensionIndex >= 0)
        intent.putExtra("totalDurationSeconds", totalDurationSeconds)
        sendBroadcast(intent)

        // Remove any existing callbacks and start tick loop
        tickHandler?.removeCallbacks(tickRunnable)
        // Pending callbacks are removed first so only one tick chain exists. This first tick runs
        // on the calling thread, usually the main thread. Later ticks run on the handler thread
        // through postDelayed.
        onTick()

        Log.i("HourlyBookingTimer", "Timer started for ${durationMinutes} minutes, remaining: $remainingSeconds seconds")
    }

    @Synchronized
    private fun stopAlarmSounds() {
        try {
            // A player that its completion listener already released throws on isPlaying; it
            // counts as stopped, so both players are still released and cleared.
            alarmPlayer?.let { player ->
                if (runCatching { player.isPlaying }.getOrDefault(false)) {
                    player.stop()
                }
                player.release()
            }
            alarmPlayer = null
            
            warningPlayer?.let { player ->
                if (runCatching { player.isPlaying }.getOrDefault(false)) {
                    player.stop()
                }
                player.release()
            }
            warningPlayer = null
            
            Log.i("HourlyBookingTimer", "Sound stopped")
        } catch (e: Exception) {
            Log.e("HourlyBookingTimer", "Failed to stop sound: ${e.message}", e)
        }
    }

    private fun resetTimerState() {
        tickHandler?.removeCallbacks(tickRunnable)
        
        // Clear saved timer state when timer is reset/cancelled
        clearSavedTimerState(bookingId)
        
        warningPlayed = false
        nudgeSeconds = 0L
        combinedTotalSeconds = 0L
        combinedRemainingSeconds = 0L
        warningThresholdSeconds = 0L
        // Reset extension state
        extensionIndex = -1
        extensions = emptyList()
        remainingSeconds = 0L
        totalDurationSeconds = 0L
        timerStartMillis = 0L
        durationAtStart = 0L
        combinedDurationAtStart = 0L
        
        // Release WakeLock when timer is reset
        try {
            if (wakeLock != null && wakeLock!!.isHeld) {
                wakeLock!!.release()
                Log.d("HourlyBookingTimer", "Wake lock released")
            }
        } catch (e: Exception) {
            Log.e("HourlyBookingTimer", "Failed to release wake lock: ${e.message}", e)
        }
    }

    @Synchronized
    private fun onTick() {
        // Until a start time exists, the tick keeps polling once a second without broadcasting.
        if (timerStartMillis <= 0) {
            // Timer not initialized yet, check again in a second
            Log.w("HourlyBookingTimer", "Timer start timestamp not set, cannot calculate elapsed time")
            tickHandler?.postDelayed(tickRunnable, 1000)
            return
        }

        // Calculate remaining seconds based on elapsed time since the timer started
        // This ensures accuracy even if the service was paused, killed, or app was terminated
        val currentTimeMillis = System.currentTimeMillis()
        // Elapsed time comes from the wall clock, not from counting ticks. Missed or delayed ticks
        // therefore do not drift the countdown.
        val elapsedSeconds = (currentTimeMillis - timerStartMillis) / 1000L

        // Calculate remaining for current timer
        remainingSeconds = maxOf(0L, durationAtStart - elapsedSeconds)

        // Calculate combined remaining (for initial timer, considering all extensions)
        if (extensionIndex == -1 && combinedDurationAtStart > 0) {
            // During the initial timer, combined remaining counts down from the combined total
            // using the same start time. In the extension phase it is the current timer plus the
            // extensions queued after it.
            combinedRemainingSeconds = maxOf(0L, combinedDurationAtStart - elapsedSeconds)
        } else {
            combinedRemainingSeconds = remainingSeconds + extensions.drop(extensionIndex + 1).sumOf { it.estimatedTimeInMinutes * 60L }
        }

        // Save timer state periodically (every 5 seconds) to ensure persistence
        if (elapsedSeconds % 5 == 0L) {
            saveTimerState(bookingId)
        }

        // Update notification
        updateTimerNotification()

        // Check if we need to play warning sound (at 15% remaining of combined total)
        // Combined remaining covers the current timer and every extension still to run
        if (!warningPlayed && combinedRemainingSeconds <= warningThresholdSeconds) {
            warningPlayed = true
            playWarningSound() // This will also broadcast nudge notification
            Log.d("HourlyBookingTimer", "Warning sound played at total remaining: ${combinedRemainingSeconds}s")
        }

        // Broadcast tick information
        val intent = Intent("HOURLY_TIMER_TICK")
        intent.setPackage(applicationContext.packageName)
        intent.putExtra("bookingId", bookingId)
        intent.putExtra("serviceName", serviceName)
        intent.putExtra("remainingSeconds", remainingSeconds)
        intent.putExtra("isExtensionPhase", extensionIndex >= 0)
        intent.putExtra("totalDurationSeconds", totalDurationSeconds)
        sendBroadcast(intent)

        // Continue ticking or handle completion
        if (remainingSeconds > 0) {
            tickHandler?.postDelayed(tickRunnable, 1000)
        } else {
            Log.i("HourlyBookingTimer", "Timer completed! Current extension index: $extensionIndex")
            
            // Clear saved timer state since current timer completed
            clearSavedTimerState(bookingId)
            
            // Check if there are more extensions
            if (extensionIndex < extensions.size - 1) {
                // Move to next extension
                extensionIndex++
                val nextExt = extensions[extensionIndex]
                
                Log.i("HourlyBookingTimer", "Starting extension timer ${extensionIndex + 1}/${extensions.size} - Duration: ${nextExt.estimatedTimeInMinutes} mins")
                
                // Update service name for EXTENDED type timer
                serviceName = if (nextExt.bookingType == "EXTENDED") "Extended Hourly Cleaning" else serviceName
                
                // Reset timer state for next extension
                remainingSeconds = nextExt.estimatedTimeInMinutes.toLong() * 60L
                totalDurationSeconds = nextExt.estimatedTimeInMinutes.toLong() * 60L
                durationAtStart = nextExt.estimatedTimeInMinutes.toLong() * 60L
                // remainingSeconds is non-zero here and extensionIndex is at least 0. So
                // startTimerCountdown takes its restart branch, which re-bases the start to now
                // with this extension's full length.
                timerStartMillis = System.currentTimeMillis()
                
                // Start the timer for the next extension
                startTimerCountdown(nextExt.estimatedTimeInMinutes)
            } else {
                // All timers completed
                Log.i("HourlyBookingTimer", "All timers completed!")
                
                // Clear saved timer state
                clearSavedTimerState(bookingId)
                
                // Update notification to show completion
                updateNotificationWithCompletedMessage()
                
                // Broadcast completion event
                val completedIntent = Intent("HOURLY_TIMER_COMPLETED")
                completedIntent.putExtra("bookingId", bookingId)
                completedIntent.putExtra("serviceName", serviceName)
                sendBroadcast(completedIntent)
                
                // Play completion sound
                playCompletionSound()
                
                // Reset state
                resetTimerState()
            }
        }
    }

    /**
     * Any parse error, such as a non-array or non-object element, discards the whole list and
     * returns empty. Missing fields default to 0 or "". So an entry without estimatedTimeInMinutes
     * becomes a zero-length extension.
     */
    private fun parseExtensionDetails(extensionDetailsStr: String): List<ExtensionDetail> {
        return try {
            val list = mutableListOf<ExtensionDetail>()
            val jsonArray = JSONArray(extensionDetailsStr)
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                val ext = ExtensionDetail(
                    bookingId = obj.optInt("bookingId", 0),
                    bookingType = obj.optString("bookingType", ""),
                    estimatedTimeInMinutes = obj.optInt("estimatedTimeInMinutes", 0),
                    instanceId = obj.optLong("instanceId", 0L),
                    status = obj.optString("status", ""),
                    subStatus = obj.optString("subStatus", ""),
                    totalPrice = obj.optDouble("totalPrice", 0.0),
                    totalAfterDiscount = obj.optDouble("totalAfterDiscount", 0.0),
                    discount = obj.optDouble("discount", 0.0),
                    gst = obj.optDouble("gst", 0.0)
                )
                list.add(ext)
            }
            list
        } catch (e: Exception) {
            Log.e("HourlyBookingTimer", "Failed to parse extension details: ${e.message}", e)
            emptyList()
        }
    }

    /**
     * Releases any previous alarm player before building a new one. The alarm stream is raised to
     * its maximum with no UI flags, and playback uses alarm usage.
     */
    private fun playCompletionSound() {
        try {
            // Stop any existing sound
            alarmPlayer?.release()
            alarmPlayer = MediaPlayer()
            
            val audioAttributes = AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_ALARM)
                .build()
            
            alarmPlayer?.setAudioAttributes(audioAttributes)

            // Set alarm stream volume to maximum for completion sound
            val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM)
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, maxVolume, 0)
            Log.d("HourlyBookingTimer", "Set alarm volume to maximum: $maxVolume")

            // Try to get custom sound from raw resources using getIdentifier
            try {
                val context = applicationContext
                val resourceId = context.resources.getIdentifier("hourly_booking", "raw", context.packageName)
                
                if (resourceId != 0) {
                    Log.d("HourlyBookingTimer", "Found hourly_booking in raw resources with ID: $resourceId")
                    val afd = context.resources.openRawResourceFd(resourceId)
                    alarmPlayer?.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                    // The descriptor may be closed once setDataSource has returned.
                    afd.close()
                    // Play completion sound once (no repeating)
                    alarmPlayer?.isLooping = false
                    alarmPlayer?.setOnCompletionListener { mp ->
                        Log.d("HourlyBookingTimer", "Sound playback completed")
                        mp.release()
                    }
                    alarmPlayer?.prepare()
                    alarmPlayer?.start()
                    Log.d("HourlyBookingTimer", "Successfully started custom sound from raw resources at max volume")
                    // Returning here skips the default-alarm fallback.
                    return
                } else {
                    Log.w("HourlyBookingTimer", "hourly_booking not found in raw resources")
                }
            } catch (e: Exception) {
                Log.e("HourlyBookingTimer", "Error loading from raw resources: ${e.message}")
            }

            // Fallback to default alarm sound
            Log.w("HourlyBookingTimer", "Could not load custom sound, using default alarm sound")
            // Reached when the raw resource is missing or loading it threw.
            val alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            alarmPlayer?.setDataSource(applicationContext, alarmUri)
            alarmPlayer?.isLooping = false
            alarmPlayer?.setOnCompletionListener { mp ->
                Log.d("HourlyBookingTimer", "Sound playback completed")
                mp.release()
            }
            alarmPlayer?.prepare()
            alarmPlayer?.start()
            Log.d("HourlyBookingTimer", "Playing default alarm sound at max volume")
        } catch (e: Exception) {
            Log.e("HourlyBookingTimer", "Error playing completion sound: ${e.message}", e)
        }
    }

    private fun playWarningSound() {
        try {
            // Stop any existing sound
            warningPlayer?.release()
            warningPlayer = MediaPlayer()
            
            val audioAttributes = AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_ALARM)
                .build()
            
            warningPlayer?.setAudioAttributes(audioAttributes)

            // Set alarm stream volume to maximum for warning sound
            val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM)
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, maxVolume, 0)
            Log.d("HourlyBookingTimer", "Set alarm volume to maximum for warning sound: $maxVolume")

            // Broadcast nudge notification when warning sound plays
            val nudgeIntent = Intent("HOURLY_TIMER_ABOUT_TO_COMPLETE_NUDGE")
            // The nudge is broadcast before the sound is prepared, so it is sent even if playback
            // fails.
            nudgeIntent.setPackage(applicationContext.packageName)
            nudgeIntent.putExtra("bookingId", bookingId)
            nudgeIntent.putExtra("serviceName", serviceName)
            nudgeIntent.putExtra("remainingSeconds", combinedRemainingSeconds)
            nudgeIntent.putExtra("isExtensionPhase", extensionIndex >= 0)
            sendBroadcast(nudgeIntent)
            Log.d("HourlyBookingTimer", "Broadcasted HOURLY_TIMER_ABOUT_TO_COMPLETE_NUDGE - remaining: ${combinedRemainingSeconds}s")

            // Try to get custom sound from raw resources using getIdentifier
            try {
                val context = applicationContext
                val resourceId = context.resources.getIdentifier("hourly_end_warning", "raw", context.packageName)
                
                if (resourceId != 0) {
                    Log.d("HourlyBookingTimer", "Found hourly_end_warning in raw resources with ID: $resourceId")
                    val afd = context.resources.openRawResourceFd(resourceId)
                    warningPlayer?.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                    afd.close()
                    // Play warning sound twice manually when loaded from raw resources at max volume
                    var playCount = 0
                    // playCount is captured by the listener. One start plus one replay gives two
                    // plays, then the player is released.
                    warningPlayer?.setOnCompletionListener { mp ->
                        playCount++
                        Log.d("HourlyBookingTimer", "Warning sound playback completed. Count: $playCount/2")
                        if (playCount < 2) {
                            try {
                                mp.seekTo(0)
                                mp.start()
                                Log.d("HourlyBookingTimer", "Replaying warning sound")
                            } catch (e: Exception) {
                                Log.e("HourlyBookingTimer", "Error replaying warning sound: ${e.message}", e)
                                mp.release()
                            }
                        } else {
                            Log.d("HourlyBookingTimer", "Warning sound played twice, releasing")
                            mp.release()
                        }
                    }
                    warningPlayer?.isLooping = false
                    warningPlayer?.prepare()
                    warningPlayer?.start()
                    Log.d("HourlyBookingTimer", "Successfully started warning sound from raw resources at max volume (will play twice)")
                    return
                } else {
                    Log.w("HourlyBookingTimer", "hourly_end_warning not found in raw resources")
                }
            } catch (e: Exception) {
                Log.e("HourlyBookingTimer", "Error loading warning sound from raw resources: ${e.message}", e)
            }

            // Fallback to default alarm sound (play twice)
            Log.w("HourlyBookingTimer", "Could not load warning sound, using default alarm sound")
            val alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            warningPlayer?.setDataSource(applicationContext, alarmUri)
            
            // Same two-play rule for the default alarm sound.
            var playCount = 0
            warningPlayer?.setOnCompletionListener { mp ->
                playCount++
                if (playCount < 2) {
                    try {
                        mp.seekTo(0)
                        mp.start()
                    } catch (e: Exception) {
                        Log.e("HourlyBookingTimer", "Error replaying default alarm: ${e.message}", e)
                        mp.release()
                    }
                } else {
                    mp.release()
                }
            }
            warningPlayer?.isLooping = false
            warningPlayer?.prepare()
            warningPlayer?.start()
            Log.d("HourlyBookingTimer", "Playing default alarm sound for warning (will play twice)")
            
        } catch (e: Exception) {
            Log.e("HourlyBookingTimer", "Error playing warning sound: ${e.message}", e)
        }
    }
    
    private fun updateNotificationWithCompletedMessage() {
        val notification = buildCompletionNotification()
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(2001, notification)
    }

    private fun updateTimerNotification() {
        val formattedTime = formatRemainingTime(remainingSeconds)
        val notification = buildTimerNotification(formattedTime)
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(2001, notification)
    }

    /**
     * Example: 3725 gives "01:02:05 remaining" and 125 gives "02:05 remaining". The hours field
     * appears only when at least one hour remains.
     */
    private fun formatRemainingTime(seconds: Long): String {
        val hours = seconds / 3600
        val minutes = (seconds % 3600) / 60
        val secs = seconds % 60
        return if (hours > 0) {
            String.format("%02d:%02d:%02d remaining", hours, minutes, secs)
        } else {
            String.format("%02d:%02d remaining", minutes, secs)
        }
    }

    private fun buildTimerNotification(contentText: String): Notification {
        // Create intent to open app
        val openAppIntent = PendingIntent.getActivity(
            this,
            0,
            applicationContext.packageManager.getLaunchIntentForPackage(applicationContext.packageName),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Create custom notification layout
        val notificationView = RemoteViews(packageName, R.layout.notification_hourly_timer)
        
        // Format time values
        val hours = remainingSeconds / 3600
        // Split for the layout fields. Example: 3725 s gives 01, 02 and 05.
        val minutes = (remainingSeconds % 3600) / 60
        val seconds = remainingSeconds % 60

        // Update text views
        notificationView.setTextViewText(R.id.notification_title, serviceName)
        notificationView.setTextViewText(R.id.notification_subtitle, "Time remaining")
        notificationView.setTextViewText(R.id.timer_hours, String.format("%02d", hours))
        notificationView.setTextViewText(R.id.timer_minutes, String.format("%02d", minutes))
        notificationView.setTextViewText(R.id.timer_seconds, String.format("%02d", seconds))

        // Set icon
        val iconResId = try {
            applicationContext.packageManager.getApplicationInfo(applicationContext.packageName, 0).icon
        } catch (e: Exception) {
            android.R.drawable.ic_dialog_info
        }

        // The channel id must match createTimerChannel. setOnlyAlertOnce keeps the once-a-second
        // re-notify from sounding again.
        return NotificationCompat.Builder(this, "hourly_booking_timer")
            .setSmallIcon(iconResId)
            .setOngoing(true)
            .setContentIntent(openAppIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setCustomContentView(notificationView)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setVibrate(longArrayOf(0))
            .setOnlyAlertOnce(true)
            .build()
    }

    private fun buildCompletionNotification(): Notification {
        // Uses request code 0 and FLAG_UPDATE_CURRENT, the same as the timer notification, so both
        // share one PendingIntent.
        val openAppIntent = PendingIntent.getActivity(
            this,
            0,
            applicationContext.packageManager.getLaunchIntentForPackage(applicationContext.packageName),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Create custom notification layout for completion
        val notificationView = RemoteViews(packageName, R.layout.notification_hourly_timer)
        notificationView.setTextViewText(R.id.notification_title, "⏰ Hourly Booking ka time khatm hua.")
        notificationView.setTextViewText(R.id.notification_subtitle, "Time remaining")
        notificationView.setTextViewText(R.id.timer_hours, "00")
        notificationView.setTextViewText(R.id.timer_minutes, "00")
        notificationView.setTextViewText(R.id.timer_seconds, "00")

        val iconResId = try {
            applicationContext.packageManager.getApplicationInfo(applicationContext.packageName, 0).icon
        } catch (e: Exception) {
            android.R.drawable.ic_dialog_info
        }

        return NotificationCompat.Builder(this, "hourly_booking_timer")
            .setSmallIcon(iconResId)
            .setOngoing(true)
            .setContentIntent(openAppIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setCustomContentView(notificationView)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setVibrate(longArrayOf(0))
            .setOnlyAlertOnce(true)
            .build()
    }

    /**
     * Channels exist only from Android O. This runs in onCreate before the first startForeground
     * uses the channel.
     */
    private fun createTimerChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "hourly_booking_timer",
                "Hourly Booking Timer",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "Shows countdown timer for hourly cleaning service"
                setShowBadge(true)
            }
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)
            Log.d("HourlyBookingTimer", "Notification channel created")
        }
    }

    /**
     * Keys are suffixed with the booking id so each booking keeps its own state. apply() writes
     * asynchronously.
     */
    private fun saveTimerState(bookingId: String) {
        val sharedPrefs = getSharedPreferences("HourlyBookingTimerPrefs", Context.MODE_PRIVATE)
        sharedPrefs.edit().apply {
            putLong("timer_start_timestamp_$bookingId", timerStartMillis)
            putLong("total_duration_at_start_$bookingId", durationAtStart)
            putLong("total_combined_duration_at_start_$bookingId", combinedDurationAtStart)
            putInt("current_extension_index_$bookingId", extensionIndex)
            putBoolean("warning_sound_played_$bookingId", warningPlayed)
            // Queued extensions, in the JSON form parseExtensionDetails reads
            putString("extension_details_$bookingId", JSONArray(extensions.map { ext ->
                JSONObject().apply {
                    put("bookingId", ext.bookingId)
                    put("bookingType", ext.bookingType)
                    put("estimatedTimeInMinutes", ext.estimatedTimeInMinutes)
                    put("instanceId", ext.instanceId)
                    put("status", ext.status)
                    put("subStatus", ext.subStatus)
                    put("totalPrice", ext.totalPrice)
                    put("totalAfterDiscount", ext.totalAfterDiscount)
                    put("discount", ext.discount)
                    put("gst", ext.gst)
                }
            }).toString())
            apply()
        }
    }

    /**
     * Returns false without touching any field when no start timestamp is stored; -1 marks that
     * absence. When the stored timer has already run out, the fields have already been
     * overwritten, the saved keys are cleared, and it returns false. It returns true only when
     * remainingSeconds is above 0.
     */
    private fun restoreTimerState(bookingId: String, defaultDurationMinutes: Int): Boolean {
        val sharedPrefs = getSharedPreferences("HourlyBookingTimerPrefs", Context.MODE_PRIVATE)
        
        val savedTimestamp = sharedPrefs.getLong("timer_start_timestamp_$bookingId", -1L)
        if (savedTimestamp < 0) {
            Log.d("HourlyBookingTimer", "No saved timer state found - starting fresh timer")
            return false
        }

        // Restore timer state
        timerStartMillis = savedTimestamp
        // If the duration key is missing, the caller's default minutes are used, converted to
        // seconds.
        durationAtStart = sharedPrefs.getLong("total_duration_at_start_$bookingId", defaultDurationMinutes.toLong() * 60L)
        combinedDurationAtStart = sharedPrefs.getLong("total_combined_duration_at_start_$bookingId", 0L)
        extensionIndex = sharedPrefs.getInt("current_extension_index_$bookingId", -1)
        warningPlayed = sharedPrefs.getBoolean("warning_sound_played_$bookingId", false)

        // Calculate elapsed time since timer started
        val currentTimeMillis = System.currentTimeMillis()
        val elapsedSeconds = (currentTimeMillis - timerStartMillis) / 1000L

        // Calculate remaining after accounting for elapsed time
        remainingSeconds = maxOf(0L, durationAtStart - elapsedSeconds)
        totalDurationSeconds = durationAtStart

        // Restore combined totals if applicable
        if (extensionIndex == -1 && combinedDurationAtStart > 0) {
            combinedTotalSeconds = combinedDurationAtStart
            combinedRemainingSeconds = maxOf(0L, combinedDurationAtStart - elapsedSeconds)
            warningThresholdSeconds = (combinedTotalSeconds * 0.15).toLong() // 15% threshold
        } else {
            combinedRemainingSeconds = remainingSeconds
        }

        // If timer already completed, mark as completed
        if (remainingSeconds <= 0) {
            Log.d("HourlyBookingTimer", "Timer already completed - clearing saved state")
            clearSavedTimerState(bookingId)
            return false
        }

        Log.i("HourlyBookingTimer", "Timer state restored - Elapsed: ${elapsedSeconds}s, Remaining: ${remainingSeconds}s")
        return true
    }

    private fun clearSavedTimerState(bookingId: String) {
        val sharedPrefs = getSharedPreferences("HourlyBookingTimerPrefs", Context.MODE_PRIVATE)
        sharedPrefs.edit().apply {
            remove("timer_start_timestamp_$bookingId")
            remove("total_duration_at_start_$bookingId")
            remove("total_combined_duration_at_start_$bookingId")
            remove("current_extension_index_$bookingId")
            remove("warning_sound_played_$bookingId")
            remove("extension_details_$bookingId")
            // active_booking_id is removed only when it names this booking, so another active
            // booking is kept.
            if (sharedPrefs.getString("active_booking_id", null) == bookingId) {
                remove("active_booking_id")
            }
            apply()
        }
        Log.d("HourlyBookingTimer", "Timer state cleared for booking: $bookingId")
    }

    /**
     * Read back on a null-intent restart to find which booking to resume.
     */
    private fun saveActiveBookingId(bookingId: String) {
        val sharedPrefs = getSharedPreferences("HourlyBookingTimerPrefs", Context.MODE_PRIVATE)
        sharedPrefs.edit().apply {
            putString("active_booking_id", bookingId)
            apply()
        }
    }

    /**
     * Adds seconds to the combined total while the current timer runs. Example: 7200 plus 1800
     * gives 9000, and the threshold moves from 1080 to 1350. At 6000 s elapsed, 3000 s remain,
     * which is above 1350, so a warning that already played can play again.
     */
    private fun recalculateTotalsForExtension(additionalSeconds: Long) {
        // Recalculate totals when an extension is added mid-service
        if (combinedDurationAtStart <= 0L || timerStartMillis <= 0) {
            Log.w("HourlyBookingTimer", "Cannot recalculate totals - timer not initialized")
            return
        }

        val oldTotal = combinedTotalSeconds
        val oldThreshold = warningThresholdSeconds

        // Update combined total by adding the new extension time
        combinedDurationAtStart += additionalSeconds
        combinedTotalSeconds = combinedDurationAtStart

        // Recalculate current remaining based on elapsed time
        val currentTimeMillis = System.currentTimeMillis()
        val elapsedSeconds = (currentTimeMillis - timerStartMillis) / 1000L
        combinedRemainingSeconds = maxOf(0L, combinedDurationAtStart - elapsedSeconds)

        // Recalculate 15% warning threshold
        warningThresholdSeconds = (combinedTotalSeconds * 0.15).toLong()

        // If the warning already played but the new total puts us back above the threshold,
        // allow it to play again when the new threshold is reached
        if (warningPlayed && combinedRemainingSeconds > warningThresholdSeconds) {
            warningPlayed = false
            Log.d("HourlyBookingTimer", "Warning flag reset due to extension addition. New threshold: ${warningThresholdSeconds}s, Current remaining: ${combinedRemainingSeconds}s")
        }

        Log.d("HourlyBookingTimer", "Recalculated combined totals - Old total: ${oldTotal}s, New total: ${combinedTotalSeconds}s, Old threshold: ${oldThreshold}s, New threshold: ${warningThresholdSeconds}s")
    }
}
