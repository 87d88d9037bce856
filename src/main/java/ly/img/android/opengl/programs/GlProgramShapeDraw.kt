/*
 * Draws a texture as it is onto the strip; setUniformImage calls use first, since glUniform sets
 * only the current program, and binds the texture to unit 0, which the sampler reads.
 */
package ly.img.android.opengl.programs

import android.opengl.GLES20
import ly.img.android.opengl.textures.GlTexture

class GlProgramShapeDraw : GlProgram(
  "attribute vec4 a_position; attribute vec2 a_texCoord; varying vec2 v_texCoord;" +
    "void main() { gl_Position = a_position; v_texCoord = a_texCoord; }",
  "precision mediump float; uniform sampler2D u_image; varying vec2 v_texCoord;" +
    "void main() { gl_FragColor = texture2D(u_image, v_texCoord); }"
) {
  fun setUniformImage(texture: GlTexture) {
    use()
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.handle)
    GLES20.glUniform1i(uniform("u_image"), 0)
  }
}
