/*
 * Holds the crop rect; obtainFitRect maps it through a transformation into a pooled MultiRect that
 * the caller owns.
 */
package ly.img.android.pesdk.backend.model.state

import android.graphics.RectF
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation

class TransformSettings {
  /** The image's bounds, set by the host. */
  val cropRect = RectF()

  fun obtainFitRect(transformation: Transformation) = MultiRect.obtain().also { transformation.mapRect(it, cropRect) }
}
