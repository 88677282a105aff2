/*
 * Keeps a coroutine loop running for as long as the service lives. onCreate creates the
 * notification channel, promotes the service to the foreground with notification 3001, and
 * launches the loop. The loop fetches a fix, writes it, and waits. onDestroy cancels the loop
 * through trackingScope, the only state the service holds. Start commands carry no data and are
 * not read. Because the loop starts in onCreate, repeated starts of a running service never add a
 * second loop.
 */
package expo.modules.partnerlocationtracking

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Foreground service started by startLocationTracking. While it runs it takes a fix through
 * LocationProvider at a fixed interval and keeps the newest one as JSON under "last_location" in
 * the module's "partner_location_tracking" preferences, with the keys that getCurrentLocation
 * resolves.
 */
class LocationTrackingService : Service() {

    // Binding is not supported
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Stays null until onCreate and goes back to null after onDestroy. It owns the single tracking
     * coroutine.
     */
    private var trackingScope: CoroutineScope? = null

    override fun onCreate() {
        super.onCreate()
        Log.i("LocationTrackingService", "Service created")
        // The channel has to exist before the notification below is posted on API 26 and later.
        createNotificationChannel()

        // A service started with startForegroundService must promote itself soon after it starts.
        val notification = NotificationCompat.Builder(this, "partner_location_tracking")
            .setContentTitle("Location tracking")
            .setContentText("Sharing your location while you are on duty")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // On API 34 and later the type must match the one declared for this service.
            startForeground(3001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            // Below API 34 no service type is passed.
            startForeground(3001, notification)
        }

        // LocationProvider's timeouts run on the main looper, so the loop runs there too.
        trackingScope = CoroutineScope(SupervisorJob() + Dispatchers.Main).apply {
            launch {
                // One provider is created per service instance and reused for every fix.
                val locationProvider = LocationProvider(this@LocationTrackingService)
                while (true) {
                    // A null fix is skipped, so the previously stored location stays in
                    // preferences.
                    locationProvider.getCurrentLocation()?.let { saveLocation(it) }
                    // The wait starts only after the fix returns. For example, if a fix takes 5 s,
                    // consecutive fixes start 35 s apart.
                    delay(TRACKING_INTERVAL_MILLIS)
                }
            }
        }
    }

    /**
     * After the process is killed, Android recreates the sticky service with a null intent.
     * onCreate then starts the loop again, and the intent is never read.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        Log.i("LocationTrackingService", "Service destroyed")
        // Cancellation stops the loop at its next suspension point, during the delay or while
        // waiting for a fix.
        trackingScope?.cancel()
        trackingScope = null
        super.onDestroy()
    }

    /**
     * Every call overwrites last_location, so only the newest fix is kept.
     */
    private fun saveLocation(location: Location) {
        val json = JSONObject().apply {
            put("latitude", location.latitude)
            put("longitude", location.longitude)
            // accuracy is a Float, and converting it stores it as a JSON double.
            put("accuracy", location.accuracy.toDouble())
            // Milliseconds since the epoch, taken from the fix rather than from the time it is
            // saved.
            put("timestamp", location.time)
            put("provider", location.provider)
        }
        // apply() writes asynchronously, but readers in this process see the new value
        // immediately.
        getSharedPreferences("partner_location_tracking", Context.MODE_PRIVATE).edit()
            .putString("last_location", json.toString())
            .apply()
        Log.d("LocationTrackingService", "Location recorded from ${location.provider}")
    }

    private fun createNotificationChannel() {
        // Channels exist only from API 26. On later runs of onCreate the platform keeps the
        // channel that already exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "partner_location_tracking",
                "Location Tracking",
                NotificationManager.IMPORTANCE_LOW
            )
            channel.description = "Shows while your location is shared during a shift"
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)
        }
    }

    companion object {
        /**
         * 30 s between the end of one fix and the start of the next.
         */
        private const val TRACKING_INTERVAL_MILLIS = 30_000L
    }
}
