/*
 * Records the value each of the three setters receives in props, keyed by prop name, so a test can
 * read back what was passed. The views are plain View instances with a layout shadow node and draw
 * nothing of their own.
 */
package host

import android.view.View
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.BaseViewManager
import com.facebook.react.uimanager.LayoutShadowNode
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.viewmanagers.RNPdfRendererViewManagerInterface

/** A small PDF view manager, as the PDF renderer library hands one in, that records its props. */
class RecordingPdfViewManager : BaseViewManager<View, LayoutShadowNode>(), RNPdfRendererViewManagerInterface<View> {
  /**
   * Holds the latest value for each prop. A prop never set is absent, while one set to null maps
   * to null.
   */
  val props = mutableMapOf<String, Any?>()

  override fun getName() = "RNPdfRendererView"
  override fun createViewInstance(context: ThemedReactContext) = View(context)
  override fun getShadowNodeClass() = LayoutShadowNode::class.java
  override fun updateExtraData(view: View, extraData: Any?) {}
  override fun setDistanceBetweenPages(view: View, value: Float) { props["distanceBetweenPages"] = value }
  override fun setMaxPageResolution(view: View, value: Float) { props["maxPageResolution"] = value }
  override fun setParams(view: View, value: ReadableMap?) { props["params"] = value }
}
