/*
 * Logs, in hex, the GL error pending since the last read; reading it also clears it.
 */
package ly.img.android.opengl

import android.opengl.GLES20
import android.util.Log

object EGLLogWrapper {
  fun readGlError() {
    val error = GLES20.glGetError()
    if (error != GLES20.GL_NO_ERROR) Log.e("EGLLogWrapper", "GL error 0x" + Integer.toHexString(error))
  }
}
