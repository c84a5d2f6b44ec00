/*
 * Implements the lock-free unbounded queue behind MessageActor. Senders and receivers take indices
 * from separate counters and meet in the same cell of a linked list of fixed-size segments, where
 * compare-and-set decides whether an element waits for its receiver or a parked receiver takes it
 * directly. Closing records a cause and fails every receiver still parked in a cell.
 */
package unnamed

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicLongFieldUpdater
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.atomic.AtomicReferenceArray

object ChannelConstants {
  /**
   * Index i lives in cell i % 32 of segment i / 32; index 70, for example, is cell 6 of segment 2.
   */
  const val SEGMENT_SIZE = 32

  /** The receiver's waiter was stored in the cell. */
  @JvmField
  val SUSPEND = Any()

  /** The cell is empty and no waiter was given. */
  @JvmField
  val SUSPEND_NO_WAITER = Any()

  /** The cell will never hold an element. */
  @JvmField
  val FAILED = Any()

  /** A cell given up by its receiver, or closed. */
  internal val BROKEN = Any()

  /** A cell whose element was received. */
  internal val TAKEN = Any()
}

/** SEGMENT_SIZE cells of a channel, linked to the next segment. */
class ChannelSegment(@JvmField val id: Long, @Volatile private var prev: ChannelSegment?) {
  @JvmField
  val cells = AtomicReferenceArray<Any?>(ChannelConstants.SEGMENT_SIZE)
  @JvmField
  val next = AtomicReference<ChannelSegment?>()

  /** Drops the link to the earlier segments, which no one reads again. */
  fun cleanPrev() {
    prev = null
  }
}

/**
 * An unlimited queue: each send and each receive claims the next cell index, and cell i lives
 * in segment i / SEGMENT_SIZE. Once closed, sends fail and receives end with the close cause.
 */
class MessageChannel {
  @Volatile
  @JvmField
  var receivers = 0L
  /**
   * Counts every send attempt, retries included, so an index given up by a failed attempt is never
   * used again.
   */
  private val senders = AtomicLong()
  @Volatile
  @JvmField
  var receiveSegment: ChannelSegment
  private val sendSegment: AtomicReference<ChannelSegment>
  @Volatile
  private var closeCause: Throwable? = null

  init {
    val first = ChannelSegment(0, null)
    receiveSegment = first
    sendSegment = AtomicReference(first)
  }

  fun sendersCount(): Long = senders.get()

  fun isClosedForReceive(): Boolean = closeCause != null

  fun receiveException(): Throwable = closeCause ?: CancellationException("the channel was closed")

  /** Queues the element, or hands it to the receiver waiting in its cell; throws once closed. */
  fun send(element: Any) {
    while (true) {
      closeCause?.let { throw it }
      val start = sendSegment.get()
      val index = senders.getAndIncrement()
      // start was read before the index was claimed, so it never lies past the segment holding
      // that index.
      val segment = findSegment(index / ChannelConstants.SEGMENT_SIZE, start)
      while (true) {
        val current = sendSegment.get()
        if (current.id >= segment.id || sendSegment.compareAndSet(current, segment)) break
      }
      val cell = (index % ChannelConstants.SEGMENT_SIZE).toInt()
      while (true) {
        val state = segment.cells.get(cell)
        if (state == null) {
          if (segment.cells.compareAndSet(cell, null, element)) return
        } else if (state is CancellableWaiter) {
          // The parked receiver is replaced by TAKEN before it is resumed, so the waiter's own
          // compare-and-set on this cell in cancel cannot also succeed.
          if (segment.cells.compareAndSet(cell, state, ChannelConstants.TAKEN)) {
            state.resume(element, null)
            return
          }
        } else {
          // The cell was given up or closed, so the element retries with a new index; after a
          // close, that retry throws.
          break
        }
      }
    }
  }

  fun findSegmentReceive(id: Long, start: ChannelSegment): ChannelSegment? {
    val found = findSegment(id, start)
    if (found.id > receiveSegment.id) receiveSegment = found
    return found
  }

  private fun findSegment(id: Long, start: ChannelSegment): ChannelSegment {
    var segment = start
    while (segment.id < id) {
      val next = segment.next.get()
      segment = if (next != null) {
        next
      } else {
        // Racing threads may each build a segment; only the first compare-and-set links one, and
        // all of them read back that winner.
        segment.next.compareAndSet(null, ChannelSegment(segment.id + 1, segment))
        segment.next.get()!!
      }
    }
    return segment
  }

  /**
   * Answers the cell's element, or SUSPEND_NO_WAITER when it is empty and no waiter is given,
   * SUSPEND once the waiter was stored, FAILED for a cell that will never hold an element.
   */
  fun updateCellReceive(segment: ChannelSegment, cell: Int, index: Long, waiter: Any?): Any? {
    while (true) {
      val state = segment.cells.get(cell)
      when {
        state == null -> when {
          // Its sender has claimed the cell and is writing it.
          index < senders.get() -> Thread.onSpinWait()
          // Closed with no element coming: the cell is broken, so a late sender for this index
          // retries and then throws.
          closeCause != null ->
            if (segment.cells.compareAndSet(cell, null, ChannelConstants.BROKEN)) return ChannelConstants.FAILED
          waiter == null -> return ChannelConstants.SUSPEND_NO_WAITER
          segment.cells.compareAndSet(cell, null, waiter) -> {
            // A close that scanned the cells before the waiter was stored.
            closeCause?.let { (waiter as CancellableWaiter).cancel(it) }
            return ChannelConstants.SUSPEND
          }
        }
        state === ChannelConstants.BROKEN -> return ChannelConstants.FAILED
        else -> {
          segment.cells.set(cell, ChannelConstants.TAKEN)
          return state
        }
      }
    }
  }

  /** Closes the channel; a waiting receiver fails with the cause. */
  fun close(cause: Throwable) {
    // Written before the scan, so a receiver that stores its waiter after the scan passed its cell
    // sees the cause.
    closeCause = cause
    var segment: ChannelSegment? = receiveSegment
    while (segment != null) {
      for (cell in 0 until ChannelConstants.SEGMENT_SIZE) {
        (segment.cells.get(cell) as? CancellableWaiter)?.cancel(cause)
      }
      segment = segment.next.get()
    }
  }

  companion object {
    /**
     * Lets other code update receivers atomically; the updater requires the field to be a volatile
     * long, as declared.
     */
    @JvmField
    val RECEIVERS: AtomicLongFieldUpdater<MessageChannel> =
      AtomicLongFieldUpdater.newUpdater(MessageChannel::class.java, "receivers")

    /**
     * The raw field offset of receiveSegment, for Unsafe operations on it.
     */
    @JvmField
    val RECEIVE_SEGMENT_OFFSET: Long =
      UnsafeAccess.UNSAFE.objectFieldOffset(MessageChannel::class.java.getDeclaredField("receiveSegment"))
  }
}
