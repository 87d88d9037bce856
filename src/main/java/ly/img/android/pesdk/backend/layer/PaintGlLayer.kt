/*
 * Draws the brush strokes of a Painting as an OpenGL layer on top of the image and turns touch
 * input into new paint chunks. Finished chunks are rendered one at a time into chunkBufferTexture
 * and then copied into frameBufferTexture, which keeps the result across frames, so each frame
 * only has to add chunks that are not drawn yet. A point budget per frame limits the work; when
 * the budget runs out, the current chunk resumes in the next frame from lastDrawnChunkLength.
 * setImageRect must be called before glSetup succeeds and before touch input can be mapped.
 * Painting callbacks and state events set clearFrameBuffer, which makes the next onDrawLayer start
 * again from the first chunk.
 */
package ly.img.android.pesdk.backend.layer

import android.graphics.Rect
import android.opengl.GLES20
import android.view.MotionEvent
import android.widget.Toast
import androidx.annotation.AnyThread
import androidx.annotation.MainThread
import kotlin.math.roundToInt
import ly.img.android.PESDK
import ly.img.android.opengl.EGLLogWrapper
import ly.img.android.opengl.canvas.GlClearScissor
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.canvas.GlShape
import ly.img.android.opengl.programs.GlProgramShapeDraw
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.brush.R
import ly.img.android.pesdk.backend.brush.drawer.PaintChunkDrawer
import ly.img.android.pesdk.backend.brush.models.PaintChunk
import ly.img.android.pesdk.backend.brush.models.Painting
import ly.img.android.pesdk.backend.layer.base.GlLayer
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RectRecycler
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.BrushSettings
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.kotlin_extension.butMax
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.RelativeContext
import ly.img.android.pesdk.utils.TransformedMotionEvent

open class PaintGlLayer(
  stateHandler: StateHandler,
  private val brushSettings: BrushSettings
) : GlLayer(stateHandler), Painting.Callback {

  companion object {
    /**
     * Maximum number of points drawn per frame.
     * Paintings with more points are drawn over several frames.
     */
    var MAX_POINTS_DRAWN_PER_FRAME = 5_000

    /**
     * Shared by every instance and overwritten by each glSetup; it maps buffer coordinates,
     * widened by the width overhang, onto vertex coordinates for the chunk drawer.
     */
    private val mapCordsToOpenGlMatrix = Transformation.permanent()
  }

  /**
   * Stays empty until setImageRect copies a rect into it, and glSetup refuses to run while it is
   * empty.
   */
  private val imageRect = RectRecycler.obtain(0, 0, 0, 0)

  private lateinit var relativeImageContext: RelativeContext
  private lateinit var relativeBufferContext: RelativeContext

  private lateinit var shapeDrawProgram: GlProgramShapeDraw
  /**
   * Starts at -1 so that the first setupDrawBufferIfNeeded call never matches the image size and
   * always creates the textures.
   */
  private var drawBufferWidth = -1
  private var drawBufferHeight = -1

  private lateinit var frameBufferTexture: GlFrameBufferTexture
  private lateinit var chunkBufferTexture: GlFrameBufferTexture
  private lateinit var imageShape: GlRect
  private lateinit var stageShape: GlShape
  private lateinit var glDrawScissor: GlClearScissor
  private lateinit var glDisplayScissor: GlClearScissor
  private lateinit var paintChunkDrawer: PaintChunkDrawer

  /**
   * Shows how far the chunk at lastDrawnChunkIndex has been drawn; 0 means the chunk has not
   * started yet or has been committed to frameBufferTexture.
   */
  private var lastDrawnChunkLength = 0f
  private var lastDrawnChunkIndex = 0

  private var clearFrameBuffer = true
  private var pointDrawCountSinceLastCache = 0

  private val pointAllocation = FloatArray(2)

  /**
   * Set once the GL resources of this layer are set up
   */
  protected var isAvailable = false
  protected var ignoreEvents = false

  /**
   * True while the current touch sequence adds points to a paint chunk
   */
  protected var isValidEventChain: Boolean = false

  /**
   * Holds the index of the last chunk that existed at construction, or -1 when the painting had no
   * chunks yet.
   */
  private var firstSaveStateChunkId: Int = 0

  /**
   * Holds the number of pixels, from 0 to 7, that widen the image width to the next multiple of 8.
   */
  private var imageRectWidthOverhang = 0

  protected val painting: Painting
    get() = brushSettings.painting


  init {
    // The chunk list is shared with other threads, so size() is read only while the list is
    // locked.
    painting.paintChunks.lock()
    firstSaveStateChunkId = painting.paintChunks.size() - 1
    painting.paintChunks.unlock()

  }

  /**
   * Reusable holder for the point budget of the current frame.
   * The drawer decreases the value by the number of drawn points,
   * a negative value means the budget was exceeded.
   * This array contains just a single Int value.
   */
  private val limitDrawPoints = intArrayOf(MAX_POINTS_DRAWN_PER_FRAME)

  /**
   * Resolved lazily on first use, which happens in onDrawLayer when the visible fit rect is
   * requested.
   */
  private val transformSettings: TransformSettings by lazy {
    stateHandler.getStateModel(TransformSettings::class.java)
  }

  @MainThread @OnEvent(EditorShowState.TRANSFORMATION)
  override fun onWorldTransformationChanged(showState: EditorShowState) {
    super.onWorldTransformationChanged(showState)
  }

    override fun isRelativeToCrop() = false

  override fun glSetup(): Boolean {
    // With an empty rect there is nothing to size the buffers by; returning false leaves
    // isAvailable unset.
    if (imageRect.isEmpty) {
      return false
    }

    clearFrameBuffer = true
    lastDrawnChunkIndex = 0

    glDrawScissor = GlClearScissor()
    glDisplayScissor = GlClearScissor()

    shapeDrawProgram = GlProgramShapeDraw()

    val modulo = 8
    // Example: a width of 1001 gives 1001 % 8 = 1 and (8 - 1) % 8 = 7, so the overhang is 7. A
    // width of 1000 gives (8 - 0) % 8 = 0.
    imageRectWidthOverhang = (
            modulo - imageRect.width() % modulo
            ) % modulo

    setupDrawBufferIfNeeded()

    // Example: for a width of 1001 with an overhang of 7, the multiplier is 1008 / 1001, about
    // 1.007. This stretches the x coordinates of the mapping so that they line up with the widened
    // image shape drawn in onDrawLayer.
    val widthMultiplier = (imageRect.width() + imageRectWidthOverhang).toFloat() / imageRect.width()
    val imageEdges = floatArrayOf(
            0f, 1f,
            0f, 0f,
            1f, 1f,
            1f, 0f
    )
    GlShape.normalizeToVertexCords(imageEdges, 1f, 1f)

    mapCordsToOpenGlMatrix.setToCordsMapping(floatArrayOf(
            0f, 0f,
            0f, 1f,
            widthMultiplier, 0f,
            widthMultiplier, 1f
    ), imageEdges)

    paintChunkDrawer = PaintChunkDrawer()
    paintChunkDrawer.setupForGl()

    imageShape = GlRect(flipTextureVertical = false)

    stageShape = GlShape(true)

    return true.also {
      isAvailable = true
    }
  }

  /**
   * Returns true only when the size changed and the textures were created or resized; callers use
   * this to force a full redraw.
   */
  private fun setupDrawBufferIfNeeded(): Boolean {
    if (drawBufferWidth == imageRect.width() && drawBufferHeight == imageRect.height()) {
      return false
    }
    drawBufferWidth = imageRect.width()
    drawBufferHeight = imageRect.height()

    // The ratio is taken from the image so that a dimension shrunk to fit maxFrameBufferSize keeps
    // the aspect ratio. For example, a 2:1 image whose width ends up at 4000 gets a height of
    // 2000.
    val ratio = imageRect.width().toFloat() / imageRect.height()
    var width = imageRect.width()
    var height = imageRect.height()

    if (width > GlTexture.maxFrameBufferSize) {
      width = (GlTexture.maxFrameBufferSize butMax 4096)
      height = (width / ratio).roundToInt()
    }
    // Checked after the width, so a result that is still too tall is shrunk again on the height
    // side and the width is derived from it.
    if (height > GlTexture.maxFrameBufferSize) {
      height = (GlTexture.maxFrameBufferSize butMax 4096)
      width = (height * ratio).roundToInt()
    }

    // The buffer context uses the image rect scaled by the same factor as the texture, so relative
    // chunk points land inside the smaller buffer.
    val rect = MultiRect.obtain(imageRect)
    rect.scaleSize(width.toFloat() / imageRect.width())
    val scaledRect = rect.obtainRoundOut()
    rect.recycle()

    relativeBufferContext = RelativeContext(scaledRect)

    // Both textures are always created together and resized together, so checking one of them
    // covers both.
    if (!::frameBufferTexture.isInitialized) {
      frameBufferTexture = GlFrameBufferTexture(width, height).also {
        it.setBehave(
                GLES20.GL_LINEAR,
                GLES20.GL_CLAMP_TO_EDGE
        )
      }
      chunkBufferTexture = GlFrameBufferTexture(width, height).also {
        it.setBehave(
                GLES20.GL_LINEAR,
                GLES20.GL_CLAMP_TO_EDGE
        )
      }
    } else {
      frameBufferTexture.changeSize(width, height)
      chunkBufferTexture.changeSize(width, height)
    }

    return true
  }

  override fun onDetachedFromUI(stateHandler: StateHandler) {
    painting.removeCallback(this)
    super.onDetachedFromUI(stateHandler)
  }

  @OnEvent(EditorShowState.CANCELED_LAYER_EVENT)
  open fun onTouchEnd() {
    // A touch sequence cancelled by the editor drops its half-built chunk. Listeners are notified
    // only when a chunk was actually removed.
    if (painting.removeUnfinishedChunk()) {
      paintingChunkListChanged(painting)
    }
  }

  /**
   * Adds the touch positions to the current paint chunk while the brush is in edit mode.
   */
  @MainThread
  open fun onMotionEvent(event: TransformedMotionEvent) {
    if (!brushSettings.isInEditMode) {
      return
    }

    // A checkpoint begins a new stroke. Any unfinished chunk is discarded and a new one is started
    // with the current brush.
    if (event.isCheckpoint) {
      if (!hasMemoryToDraw()) {

        // The warning is shown only once per blocked stroke; ignoreEvents then drops all events
        // until a later checkpoint finds memory again.
        if (!ignoreEvents) {
          Toast.makeText(
                  PESDK.getAppContext(),
                  R.string.pesdk_brush_text_bufferOverflowWarning,
                  Toast.LENGTH_SHORT
          ).show()

          ignoreEvents = true
        }
        return
      } else {
        ignoreEvents = false
      }

      painting.removeUnfinishedChunk()
      painting.startPaintChunk(brushSettings.brush)

      isValidEventChain = true
    }

    // Events that arrive before any checkpoint, or after ACTION_UP ended the chain, are not added.
    if (ignoreEvents || !isValidEventChain) {
      return
    }

    val absolutePosition = event.getInterpolatedPosition(pointAllocation)
    // Points are stored relative to the image rect, so they stay valid after the buffer is scaled.
    // This needs setImageRect to have run first.
    val relativePosition = relativeImageContext.toRelative(absolutePosition)
    painting.addPoint(relativePosition)

    if (event.actionMasked
            == MotionEvent.ACTION_UP) {
      // isValidEventChain is cleared even when finalizing fails, so later moves without a new
      // checkpoint are ignored.
      if (painting.finalizePaintChunk()) {
        paintingChunkFinished()
      }
      isValidEventChain = false
    }

    // Render to see the result of added point
    render()
  }

  /**
   * This function is asked before creating a new PaintChunk to prevent holding to much data.
   * If this returns false, then the UI informs the user that no stroke can be added.
   * Until there is enough memory to hold new data again
   *
   * This function can be called from any thread.
   */
  @AnyThread
  private fun hasMemoryToDraw(): Boolean {
    //<editor-fold desc="Optional checks" defaultstate="collapsed">
    // You can add some logic here if there is not enough memory to hold more strokes/data
    // If you are ready, return `true` from this method.
    //</editor-fold>
    return true
  }

  override fun onAttachedToUI(stateHandler: StateHandler) {
    super.onAttachedToUI(stateHandler)
    painting.addCallback(this)
  }

  @MainThread
  open fun setImageRect(rect: Rect) {
    // The context and the rect are updated together. Size changes are picked up by
    // setupDrawBufferIfNeeded on the next draw.
    relativeImageContext = RelativeContext(rect)
    imageRect.set(rect)
    render()
  }

  override fun equals(other: Any?): Boolean {
    // Any two instances of the same class are treated as equal, regardless of their state.
    return other != null && javaClass == other.javaClass
  }

  open fun paintingChunkFinished() {
    render()
  }

  override fun paintingHasChanged(painting: Painting) {
    render()
  }

  override fun paintingChunkCreate(painting: Painting, newChunk: PaintChunk) {
    render()
  }

  override fun paintingChunkDestroy(painting: Painting, removedChunk: PaintChunk) {
    // A removed chunk may already be baked into frameBufferTexture, so the whole painting has to
    // be drawn again.
    clearFrameBuffer = true
    render()
  }

  override fun paintingChunkListChanged(painting: Painting) {
    val paintChunks = painting.paintChunks
    paintChunks.lock()
    val chunkCount = try {
      paintChunks.size()
    } finally {
      paintChunks.unlock()
    }

    // If the list shrank to lastDrawnChunkIndex or fewer chunks, drawn chunks may be gone.
    // Example: index 5 and a new count of 3 force a full redraw.
    if (chunkCount <= lastDrawnChunkIndex) {
      clearFrameBuffer = true
    }

    render()
  }

  @OnEvent("LoadState.SOURCE_INFO")
  protected fun onSourceInfoEvent() {
    clearFrameBuffer = true
  }

  override fun onDrawLayer(requested: Requested) {
    var isIncomplete = false

    // Because of the short-circuit, the buffer size is checked only when no clear is already
    // pending.
    clearFrameBuffer = clearFrameBuffer || setupDrawBufferIfNeeded()

    glDrawScissor.enable()

    painting.paintChunks.lock().apply {
      try {
        if (clearFrameBuffer) {
          lastDrawnChunkLength = 0f

          try {
            frameBufferTexture.startRecord(true)
            // After this block the index is at most 0, so the redraw starts again from the first
            // chunk.
            lastDrawnChunkIndex = lastDrawnChunkIndex butMax (size() - 1)

            while (lastDrawnChunkIndex > 0) {
              --lastDrawnChunkIndex
            }

            lastDrawnChunkIndex = 0 butMin lastDrawnChunkIndex
            clearFrameBuffer = false
          } catch (e: Exception) {
            e.printStackTrace()
          } finally {
            frameBufferTexture.stopRecord()
          }
        }

        // Reset point limitation
        limitDrawPoints[0] = MAX_POINTS_DRAWN_PER_FRAME
        // Iterate through all unproceeded inputs
        while (lastDrawnChunkIndex < size()) {
          val chunk = get(lastDrawnChunkIndex)

          paintChunkDrawer.setChunk(chunk, relativeBufferContext)
          // The start flag is true only when the chunk begins at length zero; a chunk resumed from
          // an earlier frame continues recording into the same buffer.
          chunkBufferTexture.startRecord(lastDrawnChunkLength == 0f)

          lastDrawnChunkLength = paintChunkDrawer.drawGl(
                  mapCordsToOpenGlMatrix,
                  lastDrawnChunkLength,
                  limitDrawPoints
          )

          // Committing happens only for chunks that are not the last and only while the budget is
          // not exceeded. The last chunk stays in chunkBufferTexture, so further points can be
          // added to it.
          if (limitDrawPoints[0] >= 0 && lastDrawnChunkIndex < size() - 1) {
            lastDrawnChunkLength = 0f
            ++lastDrawnChunkIndex
            // Example: with a budget of 5000 and 1200 points left, 3800 points are counted.
            pointDrawCountSinceLastCache += MAX_POINTS_DRAWN_PER_FRAME - limitDrawPoints[0]
            chunkBufferTexture.stopRecord()

            //<editor-fold desc="cache Frame" defaultstate="collapsed">
            try {
              frameBufferTexture.startRecord(false)

              stageShape.apply {
                // The finished chunk is drawn over the whole stage into frameBufferTexture without
                // clearing it, which adds it on top of the earlier chunks.
                val program = paintChunkDrawer.getChunkDrawGlProgram(chunkBufferTexture)
                enable(program)
                GLES20.glDrawArrays(
                        GLES20.GL_TRIANGLE_STRIP,
                        0,
                        4
                )

                disable()
              }

            } catch (e: Exception) {
              e.printStackTrace()
            } finally {
              frameBufferTexture.stopRecord()
            }
            //</editor-fold>
            continue
          } else {
            pointDrawCountSinceLastCache += MAX_POINTS_DRAWN_PER_FRAME - limitDrawPoints[0]
            chunkBufferTexture.stopRecord()
            // A negative remainder means the chunk was cut off by the budget, so drawing has to
            // continue in a later frame.
            isIncomplete = limitDrawPoints[0] < 0
            break
          }
        }

        val imageRectNew = MultiRect.obtain(imageRect)
        // The shape is widened by the same overhang that glSetup built into the coordinate
        // mapping.
        imageRectNew.right += imageRectWidthOverhang
        imageShape.setShape(imageRectNew, requested.transformation, requested.region)
        imageRectNew.recycle()

        // Restrict drawing to the visible (cropped) area
        val fitRect = transformSettings.obtainFitRect(requested.transformation)
        glDisplayScissor.set(fitRect, requested.region)
        fitRect.recycle()

        glDisplayScissor.enable()

        EGLLogWrapper.readGlError()

        // Draw the drawBufferTexture on the screen
        imageShape.apply {
          enable(shapeDrawProgram)
          shapeDrawProgram.setUniformImage(frameBufferTexture)
          draw()
          disable()
        }

        // Draw the partly drawn chunk from chunkBufferTexture on the screen
        if (lastDrawnChunkLength != 0f) {
          val program = paintChunkDrawer.getChunkDrawGlProgram(chunkBufferTexture)
          imageShape.apply {
            enable(program)
            draw()
            disable()
          }
        }

        glDisplayScissor.disable()
      } finally {
        unlock()
      }
    }

    // If isIncomplete then the loop above was breaked cause of to much strokes at once to draw.
    // If so, we have to continue to draw next frame
    if (isIncomplete) {
      // The frame is flagged and a new render is requested, so the remaining points are drawn in
      // the following frames with a fresh budget.
      flagAsIncomplete()
      render()
    }

    glDisplayScissor.disable()
  }

}
