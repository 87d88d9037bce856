/*
 * Makes a new Rect on every call; nothing is reused here.
 */
package ly.img.android.pesdk.backend.model.chunk

import android.graphics.Rect

object RectRecycler {
  fun obtain(left: Int, top: Int, right: Int, bottom: Int) = Rect(left, top, right, bottom)
}
