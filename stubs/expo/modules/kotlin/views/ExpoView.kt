// Stand-in for the Expo modules runtime's base view: a LinearLayout that knows the app context,
// created by the host for the view its module registers.
package expo.modules.kotlin.views

import android.content.Context
import android.widget.LinearLayout
import expo.modules.kotlin.AppContext

open class ExpoView(context: Context, val appContext: AppContext) : LinearLayout(context)
