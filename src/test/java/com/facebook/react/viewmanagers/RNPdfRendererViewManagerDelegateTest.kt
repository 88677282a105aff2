/*
 * Checks that the delegate routes component props to the view manager, and that a common prop such
 * as opacity is applied to the View itself.
 */
package com.facebook.react.viewmanagers

import android.view.View
import com.facebook.react.bridge.JavaOnlyMap
import host.RecordingPdfViewManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RNPdfRendererViewManagerDelegateTest {
  @Test
  fun propsReachTheViewManagerAndCommonPropsTheView() {
    val manager = RecordingPdfViewManager()
    val delegate = RNPdfRendererViewManagerDelegate(manager)
    val view = View(RuntimeEnvironment.getApplication())
    val params = JavaOnlyMap.of("uri", "file:///booking.pdf")

    // The double 12.5 reaches the manager as the float 12.5f.
    delegate.setProperty(view, "distanceBetweenPages", 12.5)
    // A null value for this float prop reaches the manager as Float.NaN.
    delegate.setProperty(view, "maxPageResolution", null)
    delegate.setProperty(view, "params", params)
    delegate.setProperty(view, "opacity", 0.25)

    // opacity does not appear in the manager's props. It arrives only as the view's alpha.
    assertEquals(mapOf("distanceBetweenPages" to 12.5f, "maxPageResolution" to Float.NaN, "params" to params), manager.props)
    assertEquals(0.25f, view.alpha)
  }
}
