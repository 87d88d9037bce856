/*
 * Compiles and links a vertex and a fragment shader when constructed, so a GL context must be
 * current then. Drawing code calls use, feeds per-vertex x, y pairs by attribute name and looks up
 * uniforms by name; use also turns blending on and leaves it on.
 */
package ly.img.android.opengl.programs

import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder

abstract class GlProgram(vertexShader: String, fragmentShader: String) {
  private val handle = GLES20.glCreateProgram().also { program ->
    for ((type, source) in listOf(GLES20.GL_VERTEX_SHADER to vertexShader, GLES20.GL_FRAGMENT_SHADER to fragmentShader)) {
      val shader = GLES20.glCreateShader(type)
      GLES20.glShaderSource(shader, source)
      GLES20.glCompileShader(shader)
      GLES20.glAttachShader(program, shader)
    }
    GLES20.glLinkProgram(program)
  }

  /** Feeds x, y pairs to the attribute; answers its location. */
  fun setAttribute(name: String, data: FloatArray) = GLES20.glGetAttribLocation(handle, name).also {
    // Four bytes a float, and a new copy on every call.
    val buffer = ByteBuffer.allocateDirect(data.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
    buffer.put(data).position(0)
    GLES20.glEnableVertexAttribArray(it)
    GLES20.glVertexAttribPointer(it, 2, GLES20.GL_FLOAT, false, 0, buffer)
  }

  fun uniform(name: String) = GLES20.glGetUniformLocation(handle, name)

  // Blends premultiplied colours
  fun use() {
    GLES20.glUseProgram(handle)
    GLES20.glEnable(GLES20.GL_BLEND)
    GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
  }
}
