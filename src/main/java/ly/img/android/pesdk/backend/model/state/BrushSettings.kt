/*
 * The painting, current brush and edit mode, which StateHandler creates through the no-argument
 * constructor.
 */
package ly.img.android.pesdk.backend.model.state

import android.graphics.Color
import ly.img.android.pesdk.backend.brush.models.Brush
import ly.img.android.pesdk.backend.brush.models.Painting

class BrushSettings {
  val painting = Painting()
  var brush = Brush(0.05f, Color.BLACK)
  var isInEditMode = false
}
