/*
 * Clips drawing to a rect within the region the viewport shows: set keeps the rect as fractions of
 * the region, and enable scales them to whatever viewport is current.
 */
package ly.img.android.opengl.canvas

import android.graphics.RectF
import android.opengl.GLES20
import kotlin.math.roundToInt

class GlClearScissor {
  // The rect's place within the region, as fractions of it
  private var place: RectF? = null
  private val viewport = IntArray(4)

  fun set(rect: RectF, region: RectF) {
    place = RectF(
      (rect.left - region.left) / region.width(), (rect.top - region.top) / region.height(),
      (rect.right - region.left) / region.width(), (rect.bottom - region.top) / region.height()
    )
  }

  /** The whole viewport when never set. */
  fun enable() {
    val place = place ?: return
    GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0)
    val (x, y, width, height) = viewport
    GLES20.glEnable(GLES20.GL_SCISSOR_TEST)
    // GL counts y up from the bottom: rect 100..300 by 100..200 in a 1000 by 500 region and
    // viewport gives box x 100, y 300, 200 by 100.
    GLES20.glScissor(
      (x + place.left * width).roundToInt(), (y + (1 - place.bottom) * height).roundToInt(),
      (place.width() * width).roundToInt(), (place.height() * height).roundToInt()
    )
  }

  fun disable() = GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
}
