/*
 * A Matrix that can map up to four source points onto destination points.
 */
package ly.img.android.pesdk.backend.model.chunk

import android.graphics.Matrix

class Transformation : Matrix() {

  companion object {
    fun permanent() = Transformation()
  }

  fun setToCordsMapping(src: FloatArray, dst: FloatArray) = setPolyToPoly(src, 0, dst, 0, src.size / 2)
}
