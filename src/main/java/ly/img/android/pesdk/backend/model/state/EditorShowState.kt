/*
 * Event names that StateHandler.dispatch matches against @OnEvent values.
 */
package ly.img.android.pesdk.backend.model.state

class EditorShowState {
  companion object {
    const val TRANSFORMATION = "EditorShowState.TRANSFORMATION"
    const val CANCELED_LAYER_EVENT = "EditorShowState.CANCELED_LAYER_EVENT"
  }
}
