/*
 * Hosts the React root view in a FrameLayout whose movable floating button stays on top, and
 * reports every touch to DevMenuManager before normal dispatch. After each layout, and when the
 * button's callback fires once layout settles, the button's bounds widened by its margins become
 * the system gesture exclusion area. The lazy fab is created during init, so it is the first
 * child.
 */
package expo.modules.devmenu

import android.content.Context
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.core.view.ViewCompat

import expo.modules.devmenu.fab.MovableFloatingActionButton

internal class DevMenuReactRootViewContainer(context: Context) : FrameLayout(context) {
  /**
   * Shared by onLayout and the button callback so both refresh the exclusion rects.
   */
  private val layoutAction: () -> Unit = { updateGestureExclusion() }
  private val fab: MovableFloatingActionButton by lazy { createFab(context) }

  private fun createFab(context: Context): MovableFloatingActionButton =
    MovableFloatingActionButton(context) {
      runWhenLaidOut { layoutAction() }
    }

  init {
    addView(fab)
  }

  private fun updateGestureExclusion() {
    // Keep system gestures from taking touches over the floating button
    val fabParams = fab.layoutParams as ViewGroup.MarginLayoutParams
    val exclusionRects = listOf(
      Rect(
        fab.x.toInt() - fabParams.leftMargin,
        fab.y.toInt() - fabParams.topMargin,
        fab.x.toInt() + fab.width + fabParams.rightMargin,
        fab.y.toInt() + fab.height + fabParams.bottomMargin,
      ),
    )

    ViewCompat.setSystemGestureExclusionRects(this, exclusionRects)
  }

  override fun addView(child: View, index: Int, params: ViewGroup.LayoutParams) {
    super.addView(child, index, params)
    // Children added later, such as the React root view, stay below the floating button.
    if (child !== fab) bringChildToFront(fab)
  }

  override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
    DevMenuManager.onTouchEvent(ev)
    return super.dispatchTouchEvent(ev)
  }

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    super.onLayout(changed, left, top, right, bottom)

    layoutAction()
  }

  /**
   * Runs block at once if laid out with no pending layout; otherwise registers a one-shot listener
   * that removes itself before running block on the next layout change.
   */
  private fun runWhenLaidOut(block: () -> Unit) {
    if (isLaidOut && !isLayoutRequested) {
      block()
    } else {
      addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
        override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
          v.removeOnLayoutChangeListener(this)
          block()
        }
      })
    }
  }
}
