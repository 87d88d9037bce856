/*
 * Turns pixel x, y pairs in a rect into fractions of it: for a rect from 100 to 1100 wide, x 600
 * becomes 0.5.
 */
package ly.img.android.pesdk.utils

import android.graphics.Rect

class RelativeContext(rect: Rect) {
  private val left = rect.left.toFloat()
  private val top = rect.top.toFloat()
  val width = rect.width().toFloat()
  val height = rect.height().toFloat()

  fun toRelative(points: FloatArray) = FloatArray(points.size) {
    if (it % 2 == 0) (points[it] - left) / width else (points[it] - top) / height
  }
}
