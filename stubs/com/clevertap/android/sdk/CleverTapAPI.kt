// Stand-in for the CleverTap analytics SDK, an outside service that can't be reached here: it
// only logs each event under the tag "CleverTap".
package com.clevertap.android.sdk

import android.content.Context
import android.util.Log

class CleverTapAPI private constructor() {
  fun pushEvent(eventName: String, eventActions: Map<String, Any>) {
    Log.i("CleverTap", "pushEvent $eventName $eventActions")
  }

  companion object {
    private val instance = CleverTapAPI()

    /**
     * Never null here, unlike the SDK, which gives null when no account credentials are
     * configured.
     */
    @JvmStatic
    fun getDefaultInstance(context: Context): CleverTapAPI? = instance
  }
}
