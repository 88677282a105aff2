// Stand-in for the Expo dev menu's manager, part of the dev client that hosts the root container:
// it only logs each touch it is shown under the tag "DevMenuManager".
package expo.modules.devmenu

import android.util.Log
import android.view.MotionEvent

object DevMenuManager {
  fun onTouchEvent(ev: MotionEvent) {
    Log.d("DevMenuManager", "onTouchEvent ${MotionEvent.actionToString(ev.actionMasked)}")
  }
}
