package ly.img.android.pesdk.backend.brush.models

/** size is relative to the image width. */
class Brush(val size: Float, val color: Int)
