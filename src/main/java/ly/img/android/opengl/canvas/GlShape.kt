/*
 * Holds the strip's vertices and texture coordinates and hands both to a program. enable must come
 * before draw and disable, and new vertices count only if set before enable, which copies them
 * into buffers.
 */
package ly.img.android.opengl.canvas

import android.opengl.GLES20
import ly.img.android.opengl.programs.GlProgram

/** A triangle strip over the whole stage: bottom-left, top-left, bottom-right, top-right. */
open class GlShape(flipTextureVertical: Boolean) {

  companion object {
    /** In place, (x, y) with y down to GL's. */
    fun normalizeToVertexCords(cords: FloatArray, width: Float, height: Float) {
      for (i in cords.indices step 2) {
        // Width 1000, height 500: x 250 gives -0.5, and y 0 gives 1, the top.
        cords[i] = 2 * cords[i] / width - 1
        cords[i + 1] = 1 - 2 * cords[i + 1] / height
      }
    }
  }

  protected val vertices = floatArrayOf(-1f, -1f, -1f, 1f, 1f, -1f, 1f, 1f)

  // t = 0 at the top, unless flipped
  private val textureCords =
    if (flipTextureVertical) floatArrayOf(0f, 0f, 0f, 1f, 1f, 0f, 1f, 1f) else floatArrayOf(0f, 1f, 0f, 0f, 1f, 1f, 1f, 0f)
  private var attributes = IntArray(0)

  fun enable(program: GlProgram) {
    program.use()
    attributes = intArrayOf(program.setAttribute("a_position", vertices), program.setAttribute("a_texCoord", textureCords))
  }

  fun draw() = GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)

  fun disable() = attributes.forEach { GLES20.glDisableVertexAttribArray(it) }
}
