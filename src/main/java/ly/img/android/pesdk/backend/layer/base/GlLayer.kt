/*
 * Base of GL-drawn layers: the host polls two flags, which render and flagAsIncomplete set, and
 * clears them itself. Attaching registers the layer with the StateHandler so that dispatch reaches
 * its @OnEvent functions, and detaching stops that. A changed view by default only asks for a
 * render.
 */
package ly.img.android.pesdk.backend.layer.base

import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested

abstract class GlLayer(protected val stateHandler: StateHandler) {

  // Flags that the host reads and clears when it draws
  var isRenderRequested = false

  var isIncomplete = false

  open fun onAttachedToUI(stateHandler: StateHandler) {
    stateHandler.registerSettingsEventListener(this)
  }

  open fun onDetachedFromUI(stateHandler: StateHandler) {
    stateHandler.unregisterSettingsEventListener(this)
  }

  open fun onWorldTransformationChanged(showState: EditorShowState) {
    render()
  }

  abstract fun isRelativeToCrop(): Boolean

  abstract fun glSetup(): Boolean

  abstract fun onDrawLayer(requested: Requested)

  fun render() {
    isRenderRequested = true
  }

  fun flagAsIncomplete() {
    isIncomplete = true
  }
}
