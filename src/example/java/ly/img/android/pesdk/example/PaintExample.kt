/*
 * Drives the paint layer under Robolectric the way an editor would. It builds the state models and
 * attaches the layer so that dispatched events reach it. It then feeds touches and, after each
 * step, draws frames until the layer stops asking. Events go through the StateHandler, and the
 * chunks left in the painting are printed last, read under the chunk list's lock.
 */
package ly.img.android.pesdk.example

import android.graphics.Color
import android.graphics.Rect
import android.view.MotionEvent
import ly.img.android.PESDK
import ly.img.android.pesdk.backend.brush.models.Brush
import ly.img.android.pesdk.backend.layer.PaintGlLayer
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.BrushSettings
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.utils.TransformedMotionEvent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Does the editor's part: paints strokes through PaintGlLayer and draws the frames it asks for. */
@RunWith(RobolectricTestRunner::class)
class PaintExample {
  @Test
  fun run() {
    PESDK.init(RuntimeEnvironment.getApplication())
    val stateHandler = StateHandler()
    val brushSettings = stateHandler.getStateModel(BrushSettings::class.java)
    brushSettings.brush = Brush(0.02f, Color.RED)
    brushSettings.isInEditMode = true
    stateHandler.getStateModel(TransformSettings::class.java).cropRect.set(0f, 0f, 1000f, 500f)
    // The budget is static, so every layer shares it. A 0.02 brush on 1000 pixels is 20 pixels, so
    // stamps fall 5 pixels apart, and stroke 1, about 894 pixels long, needs some 179 stamps: more
    // than one frame's budget.
    PaintGlLayer.MAX_POINTS_DRAWN_PER_FRAME = 100
    val layer = PaintGlLayer(stateHandler, brushSettings)
    layer.onAttachedToUI(stateHandler)
    layer.setImageRect(Rect(0, 0, 1000, 500))
    println("glSetup: " + layer.glSetup())

    // The view shows the image at its own size
    val requested = Requested(Transformation(), MultiRect.obtain(Rect(0, 0, 1000, 500)))
    // Clears both flags, draws, and repeats while the layer asks for another frame.
    fun draw(step: String) {
      println(step)
      while (layer.isRenderRequested) {
        layer.isRenderRequested = false
        layer.isIncomplete = false
        layer.onDrawLayer(requested)
        println("  frame " + if (layer.isIncomplete) "incomplete" else "complete")
      }
    }
    fun touch(action: Int, x: Float, y: Float) =
      layer.onMotionEvent(TransformedMotionEvent(MotionEvent.obtain(0, 0, action, x, y, 0), Transformation()))

    touch(MotionEvent.ACTION_DOWN, 100f, 100f)
    touch(MotionEvent.ACTION_MOVE, 500f, 300f)
    touch(MotionEvent.ACTION_UP, 900f, 100f)
    draw("stroke 1")
    touch(MotionEvent.ACTION_DOWN, 100f, 400f)
    touch(MotionEvent.ACTION_MOVE, 900f, 400f)
    stateHandler.dispatch(EditorShowState.CANCELED_LAYER_EVENT)
    draw("stroke 2, cancelled")
    touch(MotionEvent.ACTION_DOWN, 500f, 40f)
    touch(MotionEvent.ACTION_UP, 500f, 460f)
    draw("stroke 3")
    stateHandler.dispatch(EditorShowState.TRANSFORMATION)
    draw("view changed")
    stateHandler.dispatch("LoadState.SOURCE_INFO")
    // draw() loops only while a render is requested, so this makes it draw at least once.
    layer.render()
    draw("source changed")

    val chunks = brushSettings.painting.paintChunks.lock()
    println("painting: ${chunks.size()} chunks")
    // points holds x, y pairs, so half its size is the point count.
    for (index in 0 until chunks.size()) println("  chunk $index: ${chunks[index].points.size / 2} points")
    chunks.unlock()
  }
}
