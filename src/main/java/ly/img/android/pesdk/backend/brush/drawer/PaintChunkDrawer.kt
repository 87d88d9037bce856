/*
 * Stamps a chunk's path as round points of the brush colour into whatever framebuffer is bound, a
 * portion at a time. setupForGl builds both programs once a GL context is current. setChunk sets
 * the chunk and the pixel size its relative points are measured in. Each drawGl call draws from a
 * path length on, spends a budget shared through limitPoints, and answers where to resume.
 * getChunkDrawGlProgram gives the program that copies a texture.
 */
package ly.img.android.pesdk.backend.brush.drawer

import android.graphics.Color
import android.graphics.Matrix
import android.opengl.GLES20
import kotlin.math.hypot
import kotlin.math.max
import ly.img.android.opengl.programs.GlProgram
import ly.img.android.opengl.programs.GlProgramShapeDraw
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.brush.models.PaintChunk
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.RelativeContext

class PaintChunkDrawer {
  private lateinit var stampProgram: GlProgram
  private lateinit var chunkProgram: GlProgramShapeDraw
  private lateinit var chunk: PaintChunk
  private lateinit var context: RelativeContext

  fun setupForGl() {
    stampProgram = object : GlProgram(
      "attribute vec2 a_position; uniform float u_size;" +
        "void main() { gl_Position = vec4(a_position, 0.0, 1.0); gl_PointSize = u_size; }",
      "precision mediump float; uniform vec4 u_color;" +
        "void main() { if (length(gl_PointCoord - vec2(0.5)) > 0.5) discard; gl_FragColor = u_color; }"
    ) {}
    chunkProgram = GlProgramShapeDraw()
  }

  fun setChunk(chunk: PaintChunk, relativeContext: RelativeContext) {
    this.chunk = chunk
    context = relativeContext
  }

  /** Stamps along the path from startLength on, one point of limitPoints[0] each; answers the length reached. */
  fun drawGl(matrix: Matrix, startLength: Float, limitPoints: IntArray): Float {
    val points = chunk.points
    val brushSize = chunk.brush.size * context.width
    // A 0.05 brush on 1000 pixels is 50, so stamps fall 12.5 apart; the floor of 1 keeps length
    // growing, so the loop ends even for a zero-size brush.
    val spacing = max(brushSize / 4, 1f)
    val stamps = ArrayList<Float>()
    var length = startLength
    var walked = 0f
    // Each point ends a segment from the one before
    outer@ for (index in 0 until points.size / 2) {
      val end = 2 * index
      val start = end - 2 butMin 0
      val segment = hypot((points[end] - points[start]) * context.width, (points[end + 1] - points[start + 1]) * context.height)
      while (length <= walked + segment) {
        // Stops on the first stamp past the budget. This leaves limitPoints[0] at -1 and length on
        // that stamp, so the next call starts there; 81 stamps with a budget of 27 answer 337.5.
        if (--limitPoints[0] < 0) break@outer
        // Repeated points make a zero-length segment.
        val t = if (segment > 0) (length - walked) / segment else 0f
        stamps += points[start] + (points[end] - points[start]) * t
        stamps += points[start + 1] + (points[end + 1] - points[start + 1]) * t
        length += spacing
      }
      walked += segment
    }

    val cords = stamps.toFloatArray()
    matrix.mapPoints(cords)
    stampProgram.use()
    val color = chunk.brush.color
    // Premultiplied, so opaque red gives 1, 0, 0, 1.
    val alpha = Color.alpha(color) / 255f
    GLES20.glUniform1f(stampProgram.uniform("u_size"), brushSize)
    GLES20.glUniform4f(
      stampProgram.uniform("u_color"),
      Color.red(color) * alpha / 255f, Color.green(color) * alpha / 255f, Color.blue(color) * alpha / 255f, alpha
    )
    val position = stampProgram.setAttribute("a_position", cords)
    GLES20.glDrawArrays(GLES20.GL_POINTS, 0, cords.size / 2)
    GLES20.glDisableVertexAttribArray(position)
    return length
  }

  fun getChunkDrawGlProgram(texture: GlTexture) = chunkProgram.also { it.setUniformImage(texture) }
}
