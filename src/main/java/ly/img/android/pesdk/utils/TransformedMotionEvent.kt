/*
 * A motion event seen through a transformation into the layer's coordinates; its position is the
 * mean of all pointers, mapped.
 */
package ly.img.android.pesdk.utils

import android.view.MotionEvent
import ly.img.android.pesdk.backend.model.chunk.Transformation

class TransformedMotionEvent(private val event: MotionEvent, private val transformation: Transformation) {

  val actionMasked get() = event.actionMasked

  /** True where a gesture starts or its pointer count changes. */
  val isCheckpoint get() = when (actionMasked) {
    // UP, MOVE and CANCEL are not checkpoints.
    MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_UP -> true
    else -> false
  }

  /** The pointers' centre, mapped, in out. */
  fun getInterpolatedPosition(out: FloatArray): FloatArray {
    // Pointers at x 0 and x 10 give 5 before mapping.
    out[0] = List(event.pointerCount) { event.getX(it) }.average().toFloat()
    out[1] = List(event.pointerCount) { event.getY(it) }.average().toFloat()
    transformation.mapPoints(out)
    return out
  }
}
