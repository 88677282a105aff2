// Stand-in for the Expo dev menu's floating button: a round solid button with a word on it, its
// size and margins in its own layout params, moved by dragging. onMoved runs when a drag ends.
package expo.modules.devmenu.fab

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.TextView
import kotlin.math.abs

class MovableFloatingActionButton(context: Context, private val onMoved: () -> Unit) : TextView(context) {
  private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
  private var downRawX = 0f
  private var downRawY = 0f
  private var offsetX = 0f
  private var offsetY = 0f
  private var dragging = false

  init {
    val density = resources.displayMetrics.density
    val size = (56 * density).toInt()
    val margin = (16 * density).toInt()
    text = "Dev"
    gravity = Gravity.CENTER
    setTextColor(Color.WHITE)
    background = GradientDrawable().apply {
      shape = GradientDrawable.OVAL
      setColor(Color.rgb(0x1E, 0x5A, 0xA8))
    }
    layoutParams = FrameLayout.LayoutParams(size, size, Gravity.BOTTOM or Gravity.END).apply {
      setMargins(margin, margin, margin, margin)
    }
  }

  override fun onTouchEvent(event: MotionEvent): Boolean {
    when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        downRawX = event.rawX
        downRawY = event.rawY
        offsetX = x - downRawX
        offsetY = y - downRawY
        dragging = false
      }
      MotionEvent.ACTION_MOVE -> {
        if (abs(event.rawX - downRawX) > touchSlop || abs(event.rawY - downRawY) > touchSlop) dragging = true
        if (dragging) {
          x = event.rawX + offsetX
          y = event.rawY + offsetY
        }
      }
      MotionEvent.ACTION_UP -> if (dragging) onMoved() else performClick()
    }
    return true
  }
}
