/*
 * Checks the paint layer through its calls, its static budget and a few private fields read by
 * reflection. Each test gets a fresh StateHandler and a layer attached in edit mode over a 1000 by
 * 500 image, shown at its own size. framesUntilComplete plays the host and counts frames until one
 * completes, and resetBudget restores the shared budget.
 */
package ly.img.android.pesdk.backend.layer

import android.graphics.Matrix
import android.graphics.Rect
import android.view.MotionEvent.*
import ly.img.android.opengl.canvas.GlShape
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.BrushSettings
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.utils.RelativeContext
import ly.img.android.pesdk.utils.TransformedMotionEvent
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PaintGlLayerTest {
  private val stateHandler = StateHandler()
  private val brushSettings = stateHandler.getStateModel(BrushSettings::class.java).apply { isInEditMode = true }
  private val chunks = brushSettings.painting.paintChunks
  private val layer = PaintGlLayer(stateHandler, brushSettings).apply {
    onAttachedToUI(stateHandler)
    setImageRect(Rect(0, 0, 1000, 500))
    glSetup()
  }
  private var requested = Requested(Transformation(), MultiRect.obtain(Rect(0, 0, 1000, 500)))

  @After
  fun resetBudget() {
    PaintGlLayer.MAX_POINTS_DRAWN_PER_FRAME = 5_000
  }

  private fun touch(action: Int, x: Float, y: Float, transformation: Transformation = Transformation()) =
    layer.onMotionEvent(TransformedMotionEvent(obtain(0, 0, action, x, y, 0), transformation))

  // 0.05 of 1000 pixels puts stamps 12.5 pixels apart: 81 along this stroke
  private fun stroke() {
    touch(ACTION_DOWN, 0f, 250f)
    touch(ACTION_UP, 1000f, 250f)
  }

  /**
   * first throws if nine frames never complete, which fails the test.
   */
  private fun framesUntilComplete() = (1..9).first {
    layer.isRenderRequested = false
    layer.isIncomplete = false
    layer.onDrawLayer(requested)
    // A layer must ask for another frame exactly when its frame is incomplete.
    assertEquals(layer.isIncomplete, layer.isRenderRequested)
    !layer.isIncomplete
  }

  /**
   * Looks only at fields declared on type, so an inherited field needs its declaring class, as
   * GlShape does for vertices.
   */
  private fun field(owner: Any?, type: Class<*>, name: String) =
    type.getDeclaredField(name).apply { isAccessible = true }.get(owner)

  @Test
  fun setUpNeedsImageRectAndKeepsBufferAspectWithinLimit() {
    val fresh = PaintGlLayer(stateHandler, brushSettings)
    assertFalse(fresh.glSetup())
    // 8000 by 4000 is over the 4096 limit GL reports here, so the buffer is expected halved,
    // keeping 2 to 1.
    fresh.setImageRect(Rect(0, 0, 8000, 4000))
    assertTrue(fresh.glSetup())
    val buffer = field(fresh, PaintGlLayer::class.java, "relativeBufferContext") as RelativeContext
    assertEquals(listOf(4096f, 2048f), listOf(buffer.width, buffer.height))
  }

  @Test
  fun paintsTouchesRelativeToImageRect() {
    val viewToImage = Transformation().apply { setScale(2f, 2f) }
    // Scaled by 2, (125, 50) lands at (250, 100), which is 0.25, 0.2 of the image.
    touch(ACTION_DOWN, 125f, 50f, viewToImage)
    assertTrue(layer.isRenderRequested)
    touch(ACTION_UP, 250f, 50f, viewToImage)
    // A move after the stroke has ended adds nothing.
    touch(ACTION_MOVE, 300f, 50f, viewToImage)
    stroke()
    assertEquals(2, chunks.size())
    assertEquals(listOf(0.25f, 0.2f, 0.5f, 0.2f), chunks[0].points)
    assertEquals(listOf(0f, 0.5f, 1f, 0.5f), chunks[1].points)
  }

  @Test
  fun checkpointsStartChunksOnlyInEditMode() {
    brushSettings.isInEditMode = false
    stroke()
    assertEquals(0, chunks.size())
    brushSettings.isInEditMode = true
    touch(ACTION_DOWN, 0f, 0f)
    // Only the pointer-down point, 10 of 1000, is expected in the first chunk.
    touch(ACTION_POINTER_DOWN, 10f, 0f)
    assertEquals(listOf(0.01f, 0f), chunks[0].points)
  }

  @Test
  fun cancelDropsUnfinishedChunk() {
    stroke()
    touch(ACTION_DOWN, 0f, 0f)
    // Only the unfinished chunk goes; the finished stroke keeps its two points.
    stateHandler.dispatch(EditorShowState.CANCELED_LAYER_EVENT)
    assertEquals(1, chunks.size())
    assertEquals(4, chunks[0].points.size)
  }

  @Test
  fun drawsWithinPointBudgetOverFrames() {
    stroke()
    // 81 stamps fit the default budget of 5000.
    assertEquals(1, framesUntilComplete())
    // A stamp lost or drawn twice where a frame goes on changes the count of frames
    for (budget in listOf(27, 40)) {
      PaintGlLayer.MAX_POINTS_DRAWN_PER_FRAME = budget
      stroke()
      assertEquals(3, framesUntilComplete())
    }
  }

  @Test
  fun redrawsFromFirstChunkOnChange() {
    PaintGlLayer.MAX_POINTS_DRAWN_PER_FRAME = 50
    stroke()
    // 81 stamps at 50 a frame take two frames.
    assertEquals(2, framesUntilComplete())
    stateHandler.dispatch("LoadState.SOURCE_INFO")
    // Two again, so the source change redraws every chunk.
    assertEquals(2, framesUntilComplete())
    touch(ACTION_DOWN, 0f, 0f)
    layer.onTouchEnd()
    // 82 stamps take two frames only if drawing starts over at the first chunk.
    assertEquals(2, framesUntilComplete())
  }

  @Test
  fun followsViewAndPaintingOnlyWhileAttached() {
    layer.isRenderRequested = false
    stateHandler.dispatch(EditorShowState.TRANSFORMATION)
    assertTrue(layer.isRenderRequested)
    layer.onDetachedFromUI(stateHandler)
    layer.isRenderRequested = false
    // Once detached, neither event reaches the layer: no render is requested, and the unfinished
    // chunk survives the cancel.
    stateHandler.dispatch(EditorShowState.TRANSFORMATION)
    brushSettings.painting.startPaintChunk(brushSettings.brush)
    stateHandler.dispatch(EditorShowState.CANCELED_LAYER_EVENT)
    assertFalse(layer.isRenderRequested)
    assertEquals(1, chunks.size())
  }

  @Test
  fun imageShapeCoversWidthRoundedToEight() {
    // An image 1001 wide, shown in a region 1008 wide, the next multiple of eight.
    layer.setImageRect(Rect(0, 0, 1001, 500))
    layer.glSetup()
    requested = Requested(Transformation(), MultiRect.obtain(Rect(0, 0, 1008, 500)))
    framesUntilComplete()
    val shape = field(field(layer, PaintGlLayer::class.java, "imageShape"), GlShape::class.java, "vertices") as FloatArray
    // vertices[4] is the bottom-right x, and 1 is the region's right edge.
    assertEquals(1f, shape[4], 1e-4f)
    // Relative x 1 in the buffer, then on the screen
    val rightEdge = floatArrayOf(1f, 0f)
    (field(null, PaintGlLayer::class.java, "mapCordsToOpenGlMatrix") as Matrix).mapPoints(rightEdge)
    // Places the buffer fraction between the shape's left and right GL edges; the next line turns
    // GL x into pixels of the 1008-wide region.
    val x = shape[0] + (rightEdge[0] + 1) / 2 * (shape[4] - shape[0])
    assertEquals(1001f, (x + 1) / 2 * 1008, 0.01f)
  }
}
