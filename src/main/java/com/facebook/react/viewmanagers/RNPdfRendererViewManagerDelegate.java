/*
 * Routes React prop updates for the PDF renderer view by name to the matching typed setter of the
 * view manager given to the constructor, and passes unrecognized names to the base delegate.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.BaseViewManagerDelegate;
import com.facebook.react.uimanager.LayoutShadowNode;

public class RNPdfRendererViewManagerDelegate<T extends View, U extends BaseViewManager<T, ? extends LayoutShadowNode> & RNPdfRendererViewManagerInterface<T>> extends  BaseViewManagerDelegate<T, U> {
  @Override
  public void setProperty(T view, String propName, @Nullable Object value) {
    switch (propName) {
      case "distanceBetweenPages":
        // Numeric props arrive boxed as Double and are narrowed to float; a null value becomes
        // Float.NaN, so the setter receives NaN instead of a number.
        mViewManager.setDistanceBetweenPages(view, value == null ? Float.NaN : ((Double) value).floatValue());
        break;
      case "maxPageResolution":
        mViewManager.setMaxPageResolution(view, value == null ? Float.NaN : ((Double) value).floatValue());
        break;
      case "params":
        // A null value is not replaced and reaches setParams as null.
        mViewManager.setParams(view, (ReadableMap) value);
        break;
      default:
        super.setProperty(view, propName, value);
    }
  }
  public RNPdfRendererViewManagerDelegate(U viewManager) {
    super(viewManager);
  }
}
