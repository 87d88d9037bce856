// Stand-in for the device's GL driver, a renderer that is not rebuilt here: Robolectric's GLES20
// shadow, which answers GL_MAX_TEXTURE_SIZE as a device does.
package ly.img.android.stubs

import android.opengl.GLES20
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowGLES20

@Implements(GLES20::class)
class ShadowGlDriver : ShadowGLES20() {
  companion object {
    @JvmStatic @Implementation
    fun glGetIntegerv(pname: Int, params: IntArray, offset: Int) {
      // Other pnames write nothing here; GL writes the queried value.
      if (pname == GLES20.GL_MAX_TEXTURE_SIZE) params[offset] = 4096
    }
  }
}
