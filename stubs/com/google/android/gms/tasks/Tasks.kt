// Stand-in for Google Play services' tasks: just the completed task that the location client's
// lastLocation hands back, and Tasks.await with its documented contract, which refuses to block
// the main thread.
package com.google.android.gms.tasks

import android.os.Looper

/**
 * Always complete and has no getResult or listeners, unlike Play services' Task.
 */
class Task<T> internal constructor(internal val result: T)

object Tasks {
  @JvmStatic
  fun <T> await(task: Task<T>): T {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      throw IllegalStateException("Must not be called on the main application thread")
    }
    return task.result
  }
}
