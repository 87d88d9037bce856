/*
 * Rects are reused: obtain takes the last recycled one or makes a new one, and recycle empties a
 * rect and returns it to the pool, after which the caller must not touch it.
 */
package ly.img.android.pesdk.backend.model.chunk

import android.graphics.Rect
import android.graphics.RectF

/** A RectF from a small pool. */
class MultiRect private constructor() : RectF() {

  companion object {
    private val pool = ArrayDeque<MultiRect>()

    fun obtain(): MultiRect = synchronized(pool) { pool.removeLastOrNull() } ?: MultiRect()

    fun obtain(rect: Rect) = obtain().also { it.set(rect) }
  }

  fun recycle() {
    setEmpty()
    synchronized(pool) { pool.addLast(this) }
  }

  /** Scales width and height about the centre. */
  fun scaleSize(factor: Float) {
    // Factor 2 on a 100 by 50 rect gives 200 by 100 about the same centre.
    val halfWidth = width() * factor / 2
    val halfHeight = height() * factor / 2
    set(centerX() - halfWidth, centerY() - halfHeight, centerX() + halfWidth, centerY() + halfHeight)
  }

  fun obtainRoundOut(): Rect = RectRecycler.obtain(0, 0, 0, 0).also { roundOut(it) }
}
