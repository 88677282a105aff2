/*
 * Drives a Robolectric app from the test's side. Modules load on one shared AppContext whose
 * events are collected in order, and idling or advancing the clock runs posted work. Started or
 * stopped services are replayed onto ServiceControllers. Tests load first, alternate calls with
 * idle, advance or pumpServices, and end with destroyServices.
 */
package host

import android.app.Application
import android.app.Service
import android.os.Looper
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.HostPromise
import expo.modules.kotlin.ModuleHolder
import expo.modules.kotlin.modules.Module
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * Plays the host's part in tests and the example: the JavaScript side that loads the modules and
 * calls them, and Android's, which runs the services that the code hands to the system.
 */
class TestHost {
  val app: Application = RuntimeEnvironment.getApplication()
  val appContext = AppContext(app)
  /**
   * Thread-safe because emits may come from background threads; eventsNamed casts each body to
   * Map, so it suits only events whose body is an object.
   */
  val events = CopyOnWriteArrayList<Pair<String, Any?>>()
  val services = linkedMapOf<String, ServiceController<out Service>>()
  private var startId = 0

  init {
    appContext.addEventListener { _, name, body -> events += name to body }
    // Every sound the code plays is known to the MediaPlayer shadow as a two-second clip.
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2000, 0) }
  }

  fun load(module: Module) = ModuleHolder(module, appContext).also { it.onCreate() }

  fun eventsNamed(name: String) = events.filter { it.first == name }.map { it.second as Map<*, *> }

  /** Runs every looper until nothing is due, so broadcasts and posts from other threads land. */
  fun idle() {
    // Three passes let work that one looper posts to another, after that looper has already idled,
    // still run within the same call.
    repeat(3) {
      ShadowLooper.getAllLoopers().filter { it != Looper.getMainLooper() && it.thread.isAlive }
        .forEach { shadowOf(it).idle() }
      shadowOf(Looper.getMainLooper()).idle()
    }
  }

  /** Moves the clock forward, running what falls due on the way. */
  fun advance(duration: Duration) {
    shadowOf(Looper.getMainLooper()).idleFor(duration)
    idle()
  }

  /** Idles until the condition holds or about five seconds of real time have passed. */
  fun idleUntil(condition: () -> Boolean): Boolean {
    // 250 rounds with a 20 ms sleep give about five seconds; the real sleep lets background
    // threads progress between checks.
    repeat(250) {
      idle()
      if (condition()) return true
      Thread.sleep(20)
    }
    return condition()
  }

  /**
   * Returns the same promise, which may still be unsettled if the wait ran out, so callers assert
   * isSettled.
   */
  fun settle(promise: HostPromise): HostPromise = promise.also { idleUntil { it.isSettled } }

  /** Starts, stops and destroys services as the system would, until nothing is pending. */
  fun pumpServices() {
    val shadowApp = shadowOf(app)
    while (true) {
      val intent = shadowApp.nextStartedService ?: break
      val name = intent.component!!.className
      // One controller per service class, so a second start of the same service reuses it and only
      // delivers another onStartCommand.
      val controller = services.getOrPut(name) {
        Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), intent).create()
      }
      // Each start gets a fresh, increasing id, beginning at 1.
      controller.withIntent(intent).startCommand(0, ++startId)
    }
    while (true) {
      val intent = shadowApp.nextStoppedService ?: break
      services.remove(intent.component!!.className)?.destroy()
    }
    // After the explicit stops, a service that called stopSelf is destroyed and dropped as well.
    services.entries.removeIf { (_, controller) ->
      shadowOf(controller.get()).isStoppedBySelf.also { if (it) controller.destroy() }
    }
    idle()
  }

  inline fun <reified S : Service> service(): S? = services[S::class.java.name]?.get() as S?

  fun destroyServices() {
    services.values.forEach { it.destroy() }
    services.clear()
  }
}
