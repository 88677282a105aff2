/*
 * Declares the setters a PDF renderer view manager must implement so the delegate can apply the
 * distanceBetweenPages, maxPageResolution and params props to a view.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ViewManagerWithGeneratedInterface;

public interface RNPdfRendererViewManagerInterface<T extends View> extends ViewManagerWithGeneratedInterface {
    void setDistanceBetweenPages(T view, float value);
    void setMaxPageResolution(T view, float value);
    void setParams(T view, @Nullable ReadableMap value);
}
