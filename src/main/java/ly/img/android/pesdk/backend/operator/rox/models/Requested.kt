package ly.img.android.pesdk.backend.operator.rox.models

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation

/** A frame's image to view mapping, and the view region that the viewport shows. */
class Requested(val transformation: Transformation, val region: MultiRect)
