/*
 * Fits the strip to a rect: its corners, in the strip's order, go through the transformation, are
 * taken relative to the region and are scaled to GL's range; enable reads them later.
 */
package ly.img.android.opengl.canvas

import android.graphics.Matrix
import android.graphics.RectF

class GlRect(flipTextureVertical: Boolean) : GlShape(flipTextureVertical) {

  fun setShape(rect: RectF, transformation: Matrix, region: RectF) {
    val cords = floatArrayOf(rect.left, rect.bottom, rect.left, rect.top, rect.right, rect.bottom, rect.right, rect.top)
    transformation.mapPoints(cords)
    for (i in cords.indices step 2) {
      cords[i] -= region.left
      cords[i + 1] -= region.top
    }
    normalizeToVertexCords(cords, region.width(), region.height())
    cords.copyInto(vertices)
  }
}
