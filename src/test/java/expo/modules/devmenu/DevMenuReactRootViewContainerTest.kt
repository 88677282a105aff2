/*
 * Tests the dev menu container, which keeps a MovableFloatingActionButton as its last child,
 * passes touches through to it and registers one system-gesture exclusion rect around it. The fab
 * getter always reads the last child. expectedExclusion recomputes the rect from the button's
 * current position and margins, so it still holds after a drag. layout() must run before any rect
 * exists, because the rect depends on the laid-out size.
 */
package expo.modules.devmenu

import android.graphics.Rect
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import expo.modules.devmenu.fab.MovableFloatingActionButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class DevMenuReactRootViewContainerTest {
  private val app = RuntimeEnvironment.getApplication()
  private val container = DevMenuReactRootViewContainer(app)
  private val fab: View
    get() = container.getChildAt(container.childCount - 1)

  /**
   * An exact 1080x1920 size gives the button a real width and position.
   */
  private fun layout() {
    container.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY))
    container.layout(0, 0, 1080, 1920)
  }

  /**
   * For example, a 56x56 button at (100, 200) with margins 10, 20, 30, 60 gives Rect(90, 180, 186,
   * 316).
   */
  private fun expectedExclusion(): Rect {
    val margins = fab.layoutParams as ViewGroup.MarginLayoutParams
    return Rect(
      fab.x.toInt() - margins.leftMargin, fab.y.toInt() - margins.topMargin,
      fab.x.toInt() + fab.width + margins.rightMargin, fab.y.toInt() + fab.height + margins.bottomMargin,
    )
  }

  /**
   * Builds an event at time now with no meta state and sends it through the container.
   */
  private fun touch(action: Int, x: Float, y: Float) =
    container.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0))

  @Test
  fun exclusionIsTheButtonWidenedByItsOwnMargins() {
    (fab.layoutParams as ViewGroup.MarginLayoutParams).setMargins(10, 20, 30, 60)

    layout()

    assertTrue(fab is MovableFloatingActionButton && fab.width > 0)
    assertEquals(listOf(expectedExclusion()), container.systemGestureExclusionRects)
  }

  @Test
  fun childrenAddedLaterStayBelowTheButton() {
    val rootView = View(app)

    // A view added later is placed below the button.
    container.addView(rootView)

    assertEquals(2, container.childCount)
    assertSame(rootView, container.getChildAt(0))
    assertTrue(fab is MovableFloatingActionButton)
  }

  @Test
  fun touchesReachTheDevMenuAndADragMovesTheExclusion() {
    container.addView(View(app))
    layout()
    val before = container.systemGestureExclusionRects.single()
    // Touches the centre of the button.
    val x = fab.x + fab.width / 2
    val y = fab.y + fab.height / 2

    touch(MotionEvent.ACTION_DOWN, x, y)
    // Drags it 200 px left and 300 px up.
    touch(MotionEvent.ACTION_MOVE, x - 200, y - 300)
    touch(MotionEvent.ACTION_UP, x - 200, y - 300)

    // One DevMenuManager log line per event shows that all three touches reached the dev menu.
    assertEquals(3, ShadowLog.getLogsForTag("DevMenuManager").size)
    val after = container.systemGestureExclusionRects.single()
    // The rect moves by exactly the drag offset.
    assertEquals(Rect(before).apply { offset(-200, -300) }, after)
    assertEquals(expectedExclusion(), after)
  }
}
