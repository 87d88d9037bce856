/*
 * Keeps one instance of each state model class, made on first request by its no-argument
 * constructor, and holds listeners by identity. dispatch walks each listener's class and its
 * superclasses, calling every @OnEvent function that names the event, with state models of its
 * parameter types as arguments. A function seen again higher up with the same name and parameters
 * is skipped. The listeners are copied first, so a call may register or unregister one.
 */
package ly.img.android.pesdk.backend.model.state.manager

import java.util.Collections
import java.util.IdentityHashMap
import ly.img.android.pesdk.annotations.OnEvent

class StateHandler {
  private val models = HashMap<Class<*>, Any>()
  private val listeners = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())

  fun <T : Any> getStateModel(type: Class<T>): T =
    type.cast(models.getOrPut(type) { type.getDeclaredConstructor().newInstance() })

  fun registerSettingsEventListener(listener: Any) {
    listeners += listener
  }

  fun unregisterSettingsEventListener(listener: Any) {
    listeners -= listener
  }

  /** Calls the listeners' @OnEvent functions that name the event, with state models as arguments. */
  fun dispatch(event: String) {
    for (listener in listeners.toList()) {
      val called = HashSet<String>()
      var type: Class<*>? = listener.javaClass
      while (type != null) {
        for (method in type.declaredMethods) {
          val names = method.getAnnotation(OnEvent::class.java)?.value ?: continue
          if (event in names && called.add(method.name + method.parameterTypes.toList())) {
            method.isAccessible = true
            method.invoke(listener, *Array(method.parameterCount) { getStateModel(method.parameterTypes[it]) })
          }
        }
        type = type.superclass
      }
    }
  }
}
