/*
 * Expo view that fills itself with a WebView and emits an onLoad event carrying the page URL each
 * time that WebView reports a page finished loading.
 */
package expo.modules.hourlybookingtimer

import android.content.Context
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView

class HourlyBookingTimerView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
  internal val webView: WebView = WebView(context)
  private val onLoad by EventDispatcher<Map<String, Any?>>()

  init {
    // MATCH_PARENT in both directions so the page takes the whole view.
    webView.layoutParams = LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,
      LinearLayout.LayoutParams.MATCH_PARENT
    )

    webView.webViewClient = object : WebViewClient() {
      override fun onPageFinished(view: WebView, url: String) {
        onLoad(mapOf("url" to url))
      }
    }

    addView(webView)
  }
}
