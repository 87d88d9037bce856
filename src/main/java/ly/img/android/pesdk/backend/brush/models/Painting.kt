/*
 * Holds the strokes and tells callbacks about changes. startPaintChunk adds a chunk and makes it
 * the unfinished one, and addPoint appends to that chunk only. finalizePaintChunk closes it and
 * leaves it in the list, while removeUnfinishedChunk takes it out. Each change runs under the
 * chunk list's reentrant lock, which readers also take through lock and unlock, and callbacks run
 * while it is held.
 */
package ly.img.android.pesdk.backend.brush.models

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.locks.ReentrantLock

class Painting {

  interface Callback {
    fun paintingHasChanged(painting: Painting)
    fun paintingChunkCreate(painting: Painting, newChunk: PaintChunk)
    fun paintingChunkDestroy(painting: Painting, removedChunk: PaintChunk)
    fun paintingChunkListChanged(painting: Painting)
  }

  class ChunkList {
    private val lock = ReentrantLock()
    internal val chunks = ArrayList<PaintChunk>()

    fun lock() = also { lock.lock() }

    fun unlock() = lock.unlock()

    fun size() = chunks.size

    operator fun get(index: Int) = chunks[index]
  }

  val paintChunks = ChunkList()
  private val callbacks = CopyOnWriteArrayList<Callback>()
  private var unfinishedChunk: PaintChunk? = null

  fun addCallback(callback: Callback) {
    callbacks += callback
  }

  fun removeCallback(callback: Callback) {
    // Matches by identity, so an equal but distinct callback stays.
    callbacks.removeIf { it === callback }
  }

  private inline fun <T> locked(change: () -> T): T {
    paintChunks.lock()
    try {
      return change()
    } finally {
      paintChunks.unlock()
    }
  }

  fun startPaintChunk(brush: Brush) = locked {
    val chunk = PaintChunk(brush)
    paintChunks.chunks += chunk
    unfinishedChunk = chunk
    callbacks.forEach { it.paintingChunkCreate(this, chunk) }
  }

  fun addPoint(point: FloatArray) = locked {
    // With no unfinished chunk the point is dropped and no callback runs.
    unfinishedChunk?.points?.let {
      it += point[0]
      it += point[1]
      callbacks.forEach { callback -> callback.paintingHasChanged(this) }
    }
  }

  // These answer whether there was an unfinished chunk
  fun finalizePaintChunk() = locked { (unfinishedChunk != null).also { unfinishedChunk = null } }

  fun removeUnfinishedChunk() = locked {
    val chunk = unfinishedChunk ?: return@locked false
    unfinishedChunk = null
    paintChunks.chunks -= chunk
    callbacks.forEach { it.paintingChunkDestroy(this, chunk) }
    true
  }
}
