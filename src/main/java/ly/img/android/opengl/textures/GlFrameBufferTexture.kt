/*
 * A texture with its own framebuffer, to draw into and then sample. changeSize reallocates the
 * texture at a new size and reattaches it. Every startRecord must be followed by stopRecord, which
 * goes back to the screen and to the viewport saved at the start; a second start before a stop
 * loses that saved viewport.
 */
package ly.img.android.opengl.textures

import android.opengl.GLES20

class GlFrameBufferTexture(width: Int, height: Int) : GlTexture() {
  private var width = 0
  private var height = 0
  private val frameBuffer = IntArray(1).also { GLES20.glGenFramebuffers(1, it, 0) }[0]
  private val screenViewport = IntArray(4)

  /**
   * Kotlin runs initializers in order, and this block comes after frameBuffer's, so changeSize
   * attaches to a framebuffer that already exists.
   */
  init {
    changeSize(width, height)
  }

  fun changeSize(width: Int, height: Int) {
    this.width = width
    this.height = height
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, handle)
    GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null)
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer)
    GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, handle, 0)
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
  }

  fun startRecord(clear: Boolean) {
    GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, screenViewport, 0)
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer)
    GLES20.glViewport(0, 0, width, height)
    if (clear) {
      GLES20.glClearColor(0f, 0f, 0f, 0f)
      GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
    }
  }

  fun stopRecord() {
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
    GLES20.glViewport(screenViewport[0], screenViewport[1], screenViewport[2], screenViewport[3])
  }
}
