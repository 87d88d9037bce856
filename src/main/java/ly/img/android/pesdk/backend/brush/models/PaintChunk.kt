/*
 * A stroke: its brush and the points painted with it.
 */
package ly.img.android.pesdk.backend.brush.models

class PaintChunk(val brush: Brush) {
  /** Relative x, y pairs in the order painted. */
  val points = ArrayList<Float>()
}
