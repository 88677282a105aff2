// Stand-in for the Expo modules runtime's view events: a property delegate whose property name is
// the event name. Calling it hands the payload to the app context's listeners when the view's
// definition declares the event.
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

class EventDispatcher<T> {
  operator fun getValue(thisRef: ExpoView, property: KProperty<*>) = ViewEventCallback<T>(property.name, thisRef)
}

class ViewEventCallback<T>(private val name: String, private val view: ExpoView) {
  operator fun invoke(payload: T) {
    view.appContext.emitViewEvent(view, name, payload)
  }
}
