/*
 * Owns one texture name, made when constructed, so a GL context must be current then.
 * maxFrameBufferSize asks the driver once, on first use, and keeps the answer; setBehave leaves
 * the texture bound.
 */
package ly.img.android.opengl.textures

import android.opengl.GLES20

open class GlTexture {

  companion object {
    val maxFrameBufferSize by lazy { IntArray(1).also { GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, it, 0) }[0] }
  }

  val handle = IntArray(1).also { GLES20.glGenTextures(1, it, 0) }[0]

  fun setBehave(filter: Int, wrap: Int) {
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, handle)
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, filter)
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, filter)
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrap)
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrap)
  }
}
